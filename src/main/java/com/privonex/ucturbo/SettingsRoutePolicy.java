/*
 * Holds fixed settings routing data: seven text zoom percentages with matching labels, and renames
 * for a few setting names, with all other names passed through unchanged.
 */
package com.privonex.ucturbo;

final class SettingsRoutePolicy { static int[] textZoomValues(){return new int[]{80,85,90,100,110,125,150};} static String[] textZoomLabels(){return new String[]{"80%","85%","90% (default)","100%","110%","125%","150%"};}
 static String target(String s){return "Homepage for new tabs".equals(s)?"Homepage":"Night start and end times".equals(s)?"Night starts":"Wi-Fi only downloads".equals(s)?"Wi-Fi only":"Theme".equals(s)?"Theme & appearance":"Page text size".equals(s)?"Text size":"Text size".equals(s)?"Text size":s;}}
