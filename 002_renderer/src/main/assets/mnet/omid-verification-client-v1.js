/* Stand-in for the Open Measurement verification client script: outside code that can't be had.
   It only marks that the verification client was inlined after the service script. */
(function (w) { w.omidVerificationClientLoaded = !!w.omidServiceLoaded; })(window);
