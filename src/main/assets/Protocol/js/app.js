/* The viewer: shows the protocol named in protocols/settings.js, which the app writes as
   var Settings = {...} (every value a string), or says that none is downloaded. */
var viewVersion = "1";

window.onload = function () {
    var settings = typeof Settings === "undefined" ? {} : Settings;
    var summary = document.getElementById("summary");
    if (!settings.name) {
        summary.textContent = "No protocol has been downloaded yet. Open Settings to download your district's protocol.";
        return;
    }
    summary.textContent = settings.display.replace(/_/g, " ") + " Protocol, version " + settings.protocolVersion
        + ", created " + settings.creationDate;
    var frame = document.getElementById("protocol");
    frame.src = "protocols/" + encodeURIComponent(settings.name) + "/index.html";
    frame.style.display = "block";
};
