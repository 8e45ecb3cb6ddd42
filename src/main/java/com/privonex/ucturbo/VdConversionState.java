/*
 * Tracks one conversion from a source to a distinct output through a fixed series of stages. The
 * normal path is start, then verified, then reservePublication, then completed, while fail, cancel
 * and interrupted lead to the failure and cancel stages. A generation counter is handed out by
 * start and checked by verified and fail, so reports from an earlier run are ignored. The state is
 * saved with json and restored by read, which checks the same size rules the transitions keep.
 */
package com.privonex.ucturbo;

import org.json.JSONException;
import org.json.JSONObject;

final class VdConversionState {
 enum Stage { SOURCE_READY, ENCODING, VERIFIED, PUBLISHING, COMPLETED, FAILED, CANCELED }
 /**
  * generation goes up on start, cancel and interrupted, so each of these makes any generation
  * number handed out earlier stale.
  */
 final String source, output; Stage stage; long generation, bytes; String error="", publishedUri="";
 VdConversionState(String source, String output) {
  if (source == null || output == null || source.isEmpty() || output.isEmpty() || source.equals(output))
   throw new IllegalArgumentException("Distinct source and output required");
  this.source = source; this.output = output; stage = Stage.SOURCE_READY;
 }
 /**
  * A retry is allowed from FAILED as well as SOURCE_READY; starting from generation 0 returns 1,
  * and verified or fail must pass that 1 back.
  */
 long start() { if (stage != Stage.SOURCE_READY && stage != Stage.FAILED) throw new IllegalStateException("Not ready for encode"); stage = Stage.ENCODING; bytes=0; error=""; return ++generation; }
 /**
  * A stale generation, a stage other than ENCODING or an empty output returns false and changes
  * nothing.
  */
 boolean verified(long expected, long size) { if (expected != generation || stage != Stage.ENCODING || size <= 0) return false; bytes=size; stage=Stage.VERIFIED; return true; }
 void reservePublication() { if (stage != Stage.VERIFIED || bytes <= 0) throw new IllegalStateException("Output not verified"); stage = Stage.PUBLISHING; }
 boolean completed(long size) { if (stage != Stage.PUBLISHING || size != bytes || size <= 0) return false; stage = Stage.COMPLETED; return true; }
 /**
  * Once publishing has begun, a failure report is ignored, so PUBLISHING stays in place for
  * publicationUncertain to report.
  */
 void fail(long expected, String message) { if (expected == generation && stage != Stage.COMPLETED && stage != Stage.CANCELED && stage != Stage.PUBLISHING) { stage=Stage.FAILED; error=message==null?"Conversion failed":message; } }
 /**
  * Raising generation here makes any result still coming from the running encode stale.
  */
 void cancel() { if (stage == Stage.PUBLISHING || stage == Stage.COMPLETED) throw new IllegalStateException("Reconcile publication before cancellation"); generation++; stage=Stage.CANCELED; }
 void interrupted() { if (stage == Stage.ENCODING) { generation++; stage=Stage.FAILED; bytes=0; error="Encoding interrupted; source retained"; } }
 boolean publicationUncertain() { return stage == Stage.PUBLISHING; }
 JSONObject json() throws JSONException { return new JSONObject().put("schema",1).put("source",source).put("output",output).put("stage",stage.name()).put("generation",generation).put("bytes",bytes).put("error",error).put("publishedUri",publishedUri); }
 static VdConversionState read(JSONObject j) throws JSONException {
  if (j.getInt("schema") != 1) throw new JSONException("Unsupported conversion state");
  VdConversionState s = new VdConversionState(j.getString("source"), j.getString("output"));
  try { s.stage = Stage.valueOf(j.getString("stage")); } catch (Exception e) { throw new JSONException("Unknown conversion stage"); }
  // publishedUri is optional and defaults to empty, while the other fields must be present.
  s.generation = j.getLong("generation"); s.bytes = j.getLong("bytes"); s.error = j.getString("error"); s.publishedUri=j.optString("publishedUri","");
  // VERIFIED, PUBLISHING and COMPLETED need a positive size, the same rule verified and
  // reservePublication apply.
  if (s.generation < 0 || s.bytes < 0
   || ((s.stage == Stage.VERIFIED || s.stage == Stage.PUBLISHING || s.stage == Stage.COMPLETED)
    && s.bytes <= 0)) throw new JSONException("Invalid conversion state");
  return s;
 }
}
