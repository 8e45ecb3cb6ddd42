/*
 * Checks a downloaded APK against the running package before installing it. It reads both package
 * infos with signing data, then rejects a different package name, a version code not above the
 * installed one, differing signer sets, or a minimum SDK above the device's. Each rejection
 * returns its own user message, and any exception returns a generic failure message.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

/** Validates a downloaded APK against the installed app. */
final class UpdateGuard {
  /** Returns a plain-language blocking reason, or null when the package is safe to install. */
  static String problem(Context context, String apkPath) {
    try {
      PackageManager packages = context.getPackageManager();
      // API 28 and later read signing certificates, and earlier versions use the legacy signature
      // array, matching how signers() reads them.
      int signatureFlags = Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageInfo installed = packages.getPackageInfo(context.getPackageName(), signatureFlags);
      PackageInfo downloaded = packages.getPackageArchiveInfo(apkPath, signatureFlags);
      // An archive that cannot be parsed yields null and is rejected as not an update.
      if (downloaded == null
          || !context.getPackageName().equals(downloaded.packageName)) {
        return "The downloaded file is not a Rabex Browser update.";
      }
      long installedVersion = Build.VERSION.SDK_INT >= 28
          ? installed.getLongVersionCode() : installed.versionCode;
      long downloadedVersion = Build.VERSION.SDK_INT >= 28
          ? downloaded.getLongVersionCode() : downloaded.versionCode;
      // Equal versions are rejected too; for example, installed 120 and downloaded 120 fail.
      if (downloadedVersion <= installedVersion) {
        return "This update is not newer than your installed app.";
      }

      Signature[] installedSigners = signers(installed);
      Signature[] downloadedSigners = signers(downloaded);
      // Counts must match before the set comparison, so installed {A} against downloaded {A, B}
      // fails here, while order does not matter: {A, B} matches {B, A}.
      if (installedSigners == null || downloadedSigners == null
          || installedSigners.length == 0 || installedSigners.length != downloadedSigners.length) {
        return "Update signature could not be verified. Your data was not changed.";
      }
      if (!new HashSet<>(Arrays.asList(installedSigners))
          .equals(new HashSet<>(Arrays.asList(downloadedSigners)))) {
        return "This update uses a different signing key. It cannot safely replace your app. Do not uninstall.";
      }
      // When applicationInfo is missing, this check is skipped.
      if (downloaded.applicationInfo != null
          && downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
        return "This update needs a newer Android version.";
      }
      return null;
    } catch (Exception ignored) {
      return "Update verification failed. Your installed app and data were not changed.";
    }
  }

  static Signature[] signers(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= 28) {
      // getApkContentsSigners gives the signers of the APK's current signing certificates.
      return packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
    }
    return packageInfo.signatures;
  }
}
