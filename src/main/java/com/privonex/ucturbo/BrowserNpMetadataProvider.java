/*
 * Resolves one video id by running the NewPipe extractor over a restricted BrowserNpDownloader,
 * then passing the stream lists through BrowserNpFormatAdapter and BrowserNpCandidateJson. The
 * finally block stops the downloader, so a provider serves one resolve and any second call fails
 * at its first check.
 */
package com.privonex.ucturbo;

import java.io.IOException;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/** Resolves one YouTube video id to candidate metadata JSON through the
 * restricted downloader. */
final class BrowserNpMetadataProvider {
  final BrowserNpDownloader downloader;

  BrowserNpMetadataProvider(BrowserNpDownloader.Gate gate) {
    downloader = new BrowserNpDownloader(gate);
  }

  void cancel() { downloader.stop(); }

  String resolve(String id) throws Exception {
    if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
      throw new IOException("One ordinary public video required");
    }
    downloader.check();
    // The consent flag and the downloader are set through static NewPipe calls before each lookup,
    // so they apply process-wide.
    YoutubeParsingHelper.setConsentAccepted(false);
    NewPipe.init(downloader, Localization.DEFAULT, ContentCountry.DEFAULT);
    try {
      StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube,
          "https://www.youtube.com/watch?v=" + id);
      // Checks between the steps let cancel(), the gate or the deadline stop the work before the
      // next stage starts.
      downloader.check();
      String metadata = BrowserNpCandidateJson.encode(id, info.getName(),
          info.getDuration(), BrowserNpFormatAdapter.map(id, info.getId(),
              info.getStreamType(), info.getDuration(),
              info.getVideoOnlyStreams(), info.getAudioStreams()));
      downloader.check();
      return metadata;
    } finally {
      downloader.stop();
    }
  }
}
