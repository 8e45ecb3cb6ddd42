/* Rabex cosmetic filter: hides common ad containers with one style sheet.
   Self-contained; safe to run at document start and again at page finish. */
(function () {
  var ID = '__rabexCosmetic';
  if (document.getElementById(ID)) return;
  var selectors = [
    'ins.adsbygoogle',
    '.adsbygoogle',
    '[id^="google_ads_"]',
    '[id^="div-gpt-ad"]',
    '[data-ad-slot]',
    '[data-ad-unit]',
    'iframe[src*="doubleclick.net"]',
    'iframe[src*="googlesyndication.com"]',
    'iframe[src*="amazon-adsystem.com"]',
    '.ad-banner',
    '.ad-container',
    '.ad-slot',
    '.ad-wrapper',
    '.advertisement',
    '.sponsored-content',
    '.taboola',
    '[id^="taboola-"]',
    '.OUTBRAIN',
    '.ob-widget'
  ];
  var style = document.createElement('style');
  style.id = ID;
  style.textContent = selectors.join(',\n') + ' { display: none !important; }';
  (document.head || document.documentElement).appendChild(style);
})();
