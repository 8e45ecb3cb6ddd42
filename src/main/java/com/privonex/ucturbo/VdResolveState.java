/*
 * Tracks one resolve attempt as a generation token, a 30-second deadline and a stage, so calls
 * carrying an older token, or made after cancel() bumps it, are ignored. begin() returns the token
 * every later call must pass, and beginScan() with result() allow one scan at a time. tick() turns
 * an attempt still loading or scanning into UNAVAILABLE at its deadline: begun at now=1000, it
 * expires when now reaches 31000.
 */
package com.privonex.ucturbo;

final class VdResolveState {
    enum Stage { IDLE, LOADING, SCANNING, READY, UNAVAILABLE, CANCELED }
    Stage stage = Stage.IDLE; long generation, deadline; boolean scanning; String requested="", page="";
    long begin(String url, long now) { generation++; requested=url; page=url; deadline=now+30_000; scanning=false; stage=Stage.LOADING; return generation; }
    boolean live(long g, long now, boolean activity, boolean tab, boolean download) { return g==generation && now<deadline && activity && tab && download && (stage==Stage.LOADING||stage==Stage.SCANNING); }
    boolean beginScan(long g, long now, boolean a, boolean tab, boolean d) { if(!live(g,now,a,tab,d) || scanning) return false; scanning=true; stage=Stage.SCANNING; return true; }
    /**
     * A scan with zero results returns to LOADING, so another beginScan() may follow before the
     * deadline.
     */
    boolean result(long g, String expected, String returned, int count, long now, boolean a, boolean tab, boolean d) { if(!live(g,now,a,tab,d) || !scanning || !page.equals(expected) || !page.equals(returned)) return false; scanning=false; if(count>0){stage=Stage.READY; return true;} stage=Stage.LOADING; return false; }
    void navigation(long g, String url) { if(g==generation && stage!=Stage.CANCELED && stage!=Stage.READY && stage!=Stage.UNAVAILABLE){page=url;scanning=false;stage=Stage.LOADING;} }
    void tick(long g, long now) { if(g==generation && now>=deadline && (stage==Stage.LOADING||stage==Stage.SCANNING)) { scanning=false; stage=Stage.UNAVAILABLE; } }
    void cancel() { generation++; scanning=false; stage=Stage.CANCELED; }
}
