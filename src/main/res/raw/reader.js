/* Rabex reader mode: finds the main article and replaces the page with a clean layout.
   Evaluates to true when the page was converted, false when no article text was found. */
(function () {
  if (window.__rabexReader) return true;
  var DROP = /^(SCRIPT|STYLE|NOSCRIPT|IFRAME|OBJECT|EMBED|FORM|INPUT|BUTTON|SELECT|TEXTAREA|NAV|ASIDE|FOOTER|HEADER|SVG|CANVAS|VIDEO|AUDIO|TEMPLATE|DIALOG)$/;
  var KEEP = /^(P|H1|H2|H3|H4|H5|H6|UL|OL|LI|BLOCKQUOTE|PRE|CODE|EM|STRONG|B|I|A|IMG|FIGURE|FIGCAPTION|BR|HR|TABLE|THEAD|TBODY|TR|TD|TH)$/;

  function textLength(el) { return (el.textContent || '').replace(/\s+/g, ' ').trim().length; }

  // Prefer an explicit article or main element; otherwise the block holding the most paragraph text.
  function pick() {
    var best = null, bestScore = 0, i, candidates = document.querySelectorAll('article, [role="main"], main');
    for (i = 0; i < candidates.length; i++) {
      var score = textLength(candidates[i]);
      if (score > bestScore) { best = candidates[i]; bestScore = score; }
    }
    if (best && bestScore > 500) return best;
    var scores = new Map(), paragraphs = document.querySelectorAll('p');
    for (i = 0; i < paragraphs.length; i++) {
      var parent = paragraphs[i].parentElement, length = textLength(paragraphs[i]);
      if (!parent || length < 40) continue;
      scores.set(parent, (scores.get(parent) || 0) + length);
    }
    scores.forEach(function (score, el) { if (score > bestScore) { best = el; bestScore = score; } });
    return bestScore > 200 ? best : null;
  }

  // Rebuilds only plain content tags, without the page's attributes, scripts or handlers.
  function copy(node, out) {
    for (var child = node.firstChild; child; child = child.nextSibling) {
      if (child.nodeType === 3) { out.appendChild(document.createTextNode(child.nodeValue)); continue; }
      if (child.nodeType !== 1) continue;
      var tag = child.tagName.toUpperCase();
      if (DROP.test(tag) || child.hidden) continue;
      if (!KEEP.test(tag)) { copy(child, out); continue; }
      var el = document.createElement(tag);
      if (tag === 'IMG') {
        var src = child.currentSrc || child.src || child.getAttribute('data-src') || '';
        if (!/^https?:/i.test(src)) continue;
        el.src = src; el.alt = child.alt || '';
      } else if (tag === 'A') {
        var href = child.href || '';
        if (/^https?:/i.test(href)) el.href = href;
      }
      copy(child, el);
      out.appendChild(el);
    }
  }

  var source = pick();
  if (!source) return false;
  var title = (document.querySelector('h1') || {}).textContent || document.title || '';
  var body = document.createElement('body');
  var article = document.createElement('article');
  var heading = document.createElement('h1');
  heading.textContent = title.trim();
  article.appendChild(heading);
  var content = document.createElement('div');
  copy(source, content);
  var first = content.querySelector('h1');
  if (first && first.textContent.trim() === heading.textContent) first.remove();
  article.appendChild(content);
  body.appendChild(article);

  var pageTitle = document.title;
  var head = document.createElement('head');
  head.innerHTML = '<meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">' +
    '<style>' +
    'body{margin:0;background:#fbfaf7;color:#1d1d1f;font:18px/1.65 Georgia,serif}' +
    'article{max-width:680px;margin:0 auto;padding:24px 20px 64px}' +
    'h1{font:700 1.6em/1.25 sans-serif;margin:0 0 .8em}h2,h3,h4{font-family:sans-serif;line-height:1.3}' +
    'img{max-width:100%;height:auto;display:block;margin:1em auto}a{color:#0b63ce}' +
    'pre{white-space:pre-wrap;overflow-x:auto}blockquote{margin:1em 0;padding-left:1em;border-left:3px solid #ccc}' +
    'table{border-collapse:collapse;max-width:100%}td,th{border:1px solid #ccc;padding:4px}' +
    '@media (prefers-color-scheme: dark){body{background:#17181c;color:#e6e6e6}a{color:#7ab7ff}}' +
    '</style>';
  var titleEl = document.createElement('title');
  titleEl.textContent = pageTitle;
  head.appendChild(titleEl);

  var root = document.documentElement;
  while (root.firstChild) root.removeChild(root.firstChild);
  root.removeAttribute('style');
  root.appendChild(head);
  root.appendChild(body);
  window.__rabexReader = true;
  window.scrollTo(0, 0);
  return true;
})();
