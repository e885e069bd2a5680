/* Stand-in for the Open Measurement service script (omsdk-v1.js) of the OMID build: outside code that can't be had.
   It only marks that the service script was inlined into the page. */
(function (w) { w.omidServiceLoaded = true; })(window);
