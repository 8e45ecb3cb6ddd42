/* Rabex desktop site: keeps a desktop-width viewport on pages of one host.
   DesktopSiteController replaces the HOST placeholder below with a quoted JSON string.
   Safe to run more than once; window.__rabexDesktopViewport.stop() ends it. */
(function (host) {
  var here = location.hostname.toLowerCase();
  host = String(host || '').toLowerCase();
  if (!host || window.top !== window ||
      (here !== host && here.slice(-host.length - 1) !== '.' + host)) return;
  var existing = window.__rabexDesktopViewport;
  if (existing && existing.host === host) { existing.apply(); return; }
  if (existing) existing.stop();
  var VIEWPORT = 'width=1024';
  var observer = null;
  function apply() {
    var root = document.head || document.documentElement;
    if (!root) return;
    var metas = document.querySelectorAll('meta[name="viewport"]');
    if (!metas.length) {
      var meta = document.createElement('meta');
      meta.name = 'viewport';
      meta.content = VIEWPORT;
      root.appendChild(meta);
      return;
    }
    for (var i = 0; i < metas.length; i++) {
      if (metas[i].getAttribute('content') !== VIEWPORT) metas[i].setAttribute('content', VIEWPORT);
    }
  }
  function stop() {
    if (observer) observer.disconnect();
    observer = null;
    if (window.__rabexDesktopViewport === api) delete window.__rabexDesktopViewport;
  }
  var api = { host: host, apply: apply, stop: stop };
  window.__rabexDesktopViewport = api;
  apply();
  // Pages may add or rewrite their own viewport tag later; put the desktop width back.
  if (window.MutationObserver && document.documentElement) {
    observer = new MutationObserver(apply);
    observer.observe(document.documentElement, {
      childList: true, subtree: true, attributes: true, attributeFilter: ['content']
    });
  }
})(%HOST%);
