/*
 * Builds a browser script that darkens pale thin separators, borders and hairline box-shadows on a
 * page, and can later undo its own changes. The script keeps its state on the window, walks the
 * DOM breadth-first in small timed batches from a queue, and writes inline !important styles.
 * Pseudo-elements cannot take inline styles, so they get CSS rules in an injected style element,
 * keyed by a per-run random marker attribute. A MutationObserver feeds added or restyled elements
 * back into the queue. The Java side only fills placeholders for the on/off flag, the line color
 * and the allowed host.
 */
package com.privonex.ucturbo;

/** Recolors thin pale separator lines, borders and shadows on the page to a dark line color. */
final class PageNightLines {
    /**
     * A color counts as pale when its alpha is at least 0.15, its channel spread is under 55 and
     * its luminance is above 0.55; rgb(220,220,220) gives spread 0 and luminance about 0.86, so it
     * is recolored. Each pump call handles at most 120 queued elements and then reschedules after
     * 16 ms, while the first scheduling waits 40 ms. Saved records keep the prior inline value, so
     * turning off restores it only where the property still holds the value the script wrote. The
     * observer ignores style changes that match those written values, so the script's own writes
     * do not re-queue elements.
     */
    static final String JS = "(function(){\n" +
        "var ON=ONFLAG,W=window;if(W!==W.top)return;var AH='HOSTH';if(ON&&AH&&location.hostname.toLowerCase().replace(/^www\\./,'')!==AH)return;var S=W.__rabexLines;\n" +
        "if(!ON){if(!S)return;S.on=false;if(S.observer)S.observer.disconnect();clearTimeout(S.timer);for(var i=0;i<S.records.length;i++){var r=S.records[i];try{if(r.e.style.getPropertyValue(r.p)===r.w){if(r.v)r.e.style.setProperty(r.p,r.v,r.priority);else r.e.style.removeProperty(r.p);}}catch(e){}}for(var j=0;j<S.marked.length;j++){var a=S.marked[j];try{if(a.old===null)a.e.removeAttribute(S.attr);else a.e.setAttribute(S.attr,a.old);}catch(e){}}if(S.style&&S.style.parentNode)S.style.parentNode.removeChild(S.style);delete W.__rabexLines;return;}\n" +
        "if(S&&S.on){S.enqueue(document.documentElement);return;}\n" +
        "S=W.__rabexLines={on:true,records:[],marked:[],rules:{},byElement:new WeakMap(),queue:[],seen:new WeakSet(),timer:0,style:null,observer:null,next:0,attr:'data-rabex-lines-'+Math.random().toString(36).slice(2),dirty:false};\n" +
        "var sides=['top','right','bottom','left'];\n" +
        "function rgba(c){var m=/^rgba?\\(\\s*([\\d.]+)[, ]+\\s*([\\d.]+)[, ]+\\s*([\\d.]+)(?:\\s*[,/]\\s*([\\d.]+))?\\s*\\)$/.exec(c||'');return m?[+m[1],+m[2],+m[3],m[4]===undefined?1:+m[4]]:null;}\n" +
        "function pale(c){var a=rgba(c);return a&&a[3]>=.15&&Math.max(a[0],a[1],a[2])-Math.min(a[0],a[1],a[2])<55&&(.2126*a[0]+.7152*a[1]+.0722*a[2])/255>.55;}\n" +
        "function skip(e){return !e||e.nodeType!==1||/^(IMG|VIDEO|CANVAS|SVG|PATH|STYLE|SCRIPT|LINK|IFRAME|OBJECT)$/.test(e.tagName);}\n" +
        "function write(e,p,value){try{var values=S.byElement.get(e);if(!values){values={};S.byElement.set(e,values);}var prior=values[p];if(!prior){prior={e:e,p:p,v:e.style.getPropertyValue(p),priority:e.style.getPropertyPriority(p)};S.records.push(prior);values[p]=prior;}if(prior.w&&e.style.getPropertyValue(p)!==prior.w){prior.v=e.style.getPropertyValue(p);prior.priority=e.style.getPropertyPriority(p);}e.style.setProperty(p,value,'important');prior.w=e.style.getPropertyValue(p);}catch(x){}}\n" +
        "function thin(cs,e,pseudo){var h=parseFloat(cs.height),w=parseFloat(cs.width);if(pseudo)return h>0&&h<=4&&(w>=40||(cs.left==='0px'&&cs.right==='0px'));return (e.tagName==='HR'||e.getAttribute('role')==='separator'||(!e.textContent.trim()&&e.children.length===0))&&h>0&&h<=4&&w>=40;}\n" +
        "function separator(cs,e,pseudo,line){var css='';if(cs.backgroundImage==='none'&&thin(cs,e,pseudo)&&pale(cs.backgroundColor))css+='background-color:'+line+'!important;';return css;}\n" +
        "function lineShadow(cs){var sh=cs.boxShadow;if(!sh||sh==='none')return null;var parts=sh.split(/,(?![^()]*\\))/),changed=false;for(var i=0;i<parts.length;i++){var part=parts[i],color=part.match(/rgba?\\([^)]*\\)/);if(!color||!pale(color[0]))continue;var geometry=part.replace(color[0],'').replace(/inset/g,'').trim();if(!/^-?[\\d.]+px(?:\\s+-?[\\d.]+px){1,3}$/.test(geometry))continue;var nums=geometry.match(/-?[\\d.]+/g).map(Number),blur=nums[2]||0,spread=nums[3]||0;if(blur!==0||Math.abs(spread)>4||Math.abs(nums[0])>4||Math.abs(nums[1])>4||(nums[0]===0&&nums[1]===0&&spread===0))continue;parts[i]=part.replace(color[0],'#LNH');changed=true;}return changed?parts.join(','):null;}\n" +
        "function read(e){if(skip(e)||!e.isConnected)return;var kept=S.byElement.get(e);if(kept)for(var kp in kept)if(kept[kp].gone){kept[kp].gone=false;S.records.push(kept[kp]);}var cs;try{cs=getComputedStyle(e);}catch(x){return;}var ctrl=/^(INPUT|TEXTAREA|SELECT|BUTTON)$/.test(e.tagName),line=ctrl?'#6B7C8F':'#LNH';\n" +
        "if(separator(cs,e,false,line))write(e,'background-color',line);if(!ctrl){var shadow=lineShadow(cs);if(shadow)write(e,'box-shadow',shadow);}\n" +
        "for(var k=0;k<4;k++){var p='border-'+sides[k]+'-color';if(parseFloat(cs.getPropertyValue('border-'+sides[k]+'-width'))>0&&pale(cs.getPropertyValue(p)))try{var values=S.byElement.get(e);if(!values){values={};S.byElement.set(e,values);}var prior=values[p];if(!prior){prior={e:e,p:p,v:e.style.getPropertyValue(p),priority:e.style.getPropertyPriority(p)};S.records.push(prior);values[p]=prior;}if(prior.w&&e.style.getPropertyValue(p)!==prior.w){prior.v=e.style.getPropertyValue(p);prior.priority=e.style.getPropertyPriority(p);}e.style.setProperty(p,line,'important');prior.w=e.style.getPropertyValue(p);}catch(x){}}\n" +
        "for(var q=0;q<2;q++){var pseudo=q?'::after':'::before',pc;try{pc=getComputedStyle(e,pseudo);}catch(x){continue;}if(!pc||pc.content==='none'||pc.content==='normal')continue;var css=separator(pc,e,true,line);if(!ctrl){var ps=lineShadow(pc);if(ps)css+='box-shadow:'+ps+'!important;';}for(var b=0;b<4;b++){var name='border-'+sides[b]+'-color';if(parseFloat(pc.getPropertyValue('border-'+sides[b]+'-width'))>0&&pale(pc.getPropertyValue(name)))css+=name+':'+line+'!important;';}if(css){var mark=e.__rabexLineMark;if(!mark||mark.owner!==S){mark={owner:S,id:String(++S.next)};e.__rabexLineMark=mark;S.marked.push({e:e,old:e.getAttribute(S.attr)});e.setAttribute(S.attr,mark.id);}var key='['+S.attr+'=\"'+mark.id+'\"]'+pseudo;var rule=key+'{'+css+'}';if(S.rules[key]!==rule){S.rules[key]=rule;S.dirty=true;}}}}\n" +
        "function own(e){var values=S.byElement.get(e);if(!values)return false;for(var p in values)if(e.style.getPropertyValue(p)!==values[p].w)return false;return true;}\n" +
        "function pump(){S.timer=0;if(!S.on)return;S.records=S.records.filter(function(r){if(r.e.isConnected)return true;r.gone=true;return false;});S.marked=S.marked.filter(function(r){return r.e.isConnected;});var budget=120;while(budget--&&S.queue.length){var e=S.queue.shift();S.seen.delete(e);if(skip(e))continue;read(e);for(var c=e.firstElementChild;c;c=c.nextElementSibling){if(!S.seen.has(c)){S.seen.add(c);S.queue.push(c);}}if(e.shadowRoot)for(var c=e.shadowRoot.firstElementChild;c;c=c.nextElementSibling)S.enqueue(c);}if(S.dirty){S.dirty=false;if(!S.style){S.style=document.createElement('style');S.style.id='__rabexLineStyles';(document.head||document.documentElement).appendChild(S.style);}var css=Object.keys(S.rules).slice(-2000).map(function(k){return S.rules[k];}).join('\\n');if(S.style.textContent!==css)S.style.textContent=css;}if(S.queue.length)S.timer=setTimeout(pump,16);}\n" +
        "S.enqueue=function(e){if(!S.on||!e||S.seen.has(e)||skip(e))return;S.seen.add(e);S.queue.push(e);if(!S.timer)S.timer=setTimeout(pump,40);};\n" +
        "S.observer=new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){var m=ms[i];if(m.target===S.style||m.target.parentNode===S.style)continue;if(m.type==='childList'){for(var j=0;j<m.addedNodes.length;j++)S.enqueue(m.addedNodes[j]);}else if(m.type==='attributes'&&!(m.attributeName==='style'&&own(m.target)))S.enqueue(m.target);}});S.observer.observe(document.documentElement||document,{subtree:true,childList:true,attributes:true,attributeFilter:['style','class']});S.enqueue(document.documentElement);\n" +
        "})();\n";

    static String script(boolean enabled, String host) {
        // The host is placed inside a single-quoted JS string literal.
        String quotedHost = host.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // ONFLAG becomes a boolean literal, and every LNH becomes 2E3D4C, so '#LNH' yields the
        // line color used for backgrounds, borders and rewritten shadow colors. Inputs, text
        // areas, selects and buttons use their own fixed color instead and keep their shadows.
        // HOSTH is replaced last, so text inside the host is never rewritten by the earlier
        // replacements.
        return JS.replace("ONFLAG", enabled ? "true" : "false")
                .replace("LNH", "2E3D4C").replace("HOSTH", quotedHost);
    }
}
