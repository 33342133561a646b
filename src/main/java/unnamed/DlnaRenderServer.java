/*
 * Runs an HTTP server that acts as a DLNA media renderer. GET requests return the device
 * description, filled with a friendly name and the UDN, or the service description assets. POST
 * requests carry SOAP control actions, dispatched by path and SOAPAction header. Transport state
 * lives in the volatile fields currentUri, currentMetaData, currentSession and newUriPending:
 * SetAVTransportURI fills them, Play turns them into a CastSession handed to the
 * CastSessionManager, and Stop clears the session. Playback commands and queries reach the player
 * through PlayerState's static activity, position, duration and playing values, while volume and
 * mute act directly on the AudioManager's music stream.
 */
package unnamed;

import android.content.res.AssetManager;
import android.media.AudioManager;

import com.jallarix.castsink.ui.CastPlayerActivity;

import fi.iki.elonen.NanoHTTPD;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Minimal DLNA media renderer: serves the device/service descriptions and answers the
 * AVTransport, RenderingControl and ConnectionManager SOAP control requests.
 */
public final class DlnaRenderServer extends NanoHTTPD {
    /**
     * The last URI set by SetAVTransportURI, with XML entities decoded. It is null until one
     * arrives, or when that request had no CurrentURI. Volatile because NanoHTTPD serves each
     * connection on its own thread, so control requests can read and write it concurrently.
     */
    public volatile String currentUri;
    /**
     * The decoded CurrentURIMetaData from the last SetAVTransportURI. Play searches it for the
     * item class and title, and the media and position queries echo it back as-is.
     */
    public volatile String currentMetaData;
    /**
     * Set by each Play that loads a URI and cleared by Stop. While it is null, GetTransportInfo
     * reports NO_MEDIA_PRESENT. While it is set and no new URI is pending, Play resumes instead of
     * loading.
     */
    public volatile CastSession currentSession;
    // Set when a new URI arrives, so that the next Play starts it instead of resuming the current session.
    public volatile boolean newUriPending;
    /**
     * Source of the description template and the service description files, all read from under
     * dlna/.
     */
    public final AssetManager assets;
    /**
     * Invoked on every description fetch, so a changed name shows on the next fetch. Its result is
     * cast to String and must not be null, or escaping it throws and serve answers 500.
     */
    public final Function0 nameSource;
    /**
     * Inserted verbatim, without escaping, for %UDN% in the device description.
     */
    public final String udn;
    /**
     * Decides whether the sender's IP may Play, Stop, Pause, Seek or set a URI.
     */
    public final RoomAccessPolicy gate;
    /**
     * Receives setSession and load when Play loads media, and stop when Stop ends a session.
     */
    public final CastSessionManager listener;
    /**
     * May be null. Volume and mute changes are then skipped, GetVolume reports 100 and GetMute
     * reports unmuted.
     */
    public final AudioManager audioManager;

    public DlnaRenderServer(AssetManager assets, Function0 nameSource, String udn, RoomAccessPolicy gate,
            CastSessionManager listener, AudioManager audioManager) {
        // Port 0 leaves the choice of a free port to the socket binding, so the real port is only
        // known once the server has started.
        super(0);
        this.assets = assets;
        this.nameSource = nameSource;
        this.udn = udn;
        this.gate = gate;
        this.listener = listener;
        this.audioManager = audioManager;
    }

    /**
     * Answers with HTTP 500, which is how UPnP control reports errors, wrapping the code and
     * description in a UPnPError envelope. The ampersand is escaped first so that entities
     * produced by the later replacements are not escaped twice; for example, a<b becomes a&lt;b,
     * not a&amp;lt;b.
     */
    public static NanoHTTPD.Response soapFault(int code, String description) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                "text/xml; charset=\"utf-8\"",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                + code + "</errorCode><errorDescription>"
                + description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                        .replace("'", "&apos;")
                + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    /**
     * Expects a List of kotlin Pairs of Strings, each becoming one child element of the
     * <action>Response element. Values are entity-escaped, but element names, the action and the
     * service are inserted raw, so callers must pass fixed names. An empty list gives an empty
     * response element; for example, ("CurrentMute", "1") yields <CurrentMute>1</CurrentMute>.
     */
    @SuppressWarnings("unchecked")
    public static NanoHTTPD.Response soapResponse(String service, String action, List args) {
        StringBuilder builder = new StringBuilder();
        builder.append("<u:" + action + "Response xmlns:u=\"" + service + "\">");
        // The cast is unchecked, so any element that is not a Pair throws ClassCastException
        // during iteration.
        for (Pair pair : (List<Pair>) args) {
            String name = (String) pair.getFirst();
            String value = (String) pair.getSecond();
            builder.append("<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;") + "</" + name + ">");
        }
        // builder.append returns the builder itself, so the closing response element is added
        // before the whole fragment is concatenated into the envelope.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + builder.append("</u:" + action + "Response>") + "</s:Body></s:Envelope>";
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml; charset=\"utf-8\"", body);
    }

    /**
     * Reads a whole asset as UTF-8 text. A missing asset throws IOException, which serve turns
     * into a 500 response.
     */
    public final String readAsset(String path) throws IOException {
        InputStream stream = this.assets.open(path);
        // Closing the reader through try-with-resources also closes the underlying asset stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // read returns -1 at end of stream and may fill less than the buffer, so only count
            // characters are appended each time.
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }
    }

    public final NanoHTTPD.Response serveDescription(NanoHTTPD.IHTTPSession session) throws IOException {
        String content;
        // Only the exact description path gets template substitution. Every other path is treated
        // as a request for a service description.
        if (!"/dlna/description.xml".equals(session.getUri())) {
            String uri = session.getUri();
            // Serves only assets under /dlna/ that end with _scpd.xml, so other asset files cannot
            // be fetched this way.
            if (!uri.startsWith("/dlna/")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            if (!uri.endsWith("_scpd.xml")) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            // AssetManager paths are relative, so the leading slash is dropped:
            // /dlna/AVTransport_scpd.xml opens the asset dlna/AVTransport_scpd.xml.
            if (uri.startsWith("/")) {
                uri = uri.substring("/".length());
            }
            content = readAsset(uri);
        } else {
            AppLog.INSTANCE.log("\u624b\u673a\u62c9\u53d6\u8bbe\u5907\u63cf\u8ff0 description.xml");
            String template = readAsset("dlna/description.xml");
            String friendlyName = (String) nameSource.invoke();
            // The friendly name goes into XML text and is escaped with the ampersand first; for
            // example, A & B becomes A &amp; B.
            content = template.replace("%FRIENDLY_NAME%",
                    friendlyName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                            .replace("'", "&apos;")).replace("%UDN%", udn);
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml; charset=\"utf-8\"", content);
    }

    /**
     * Parses the SOAP body and action name, then answers according to which of the three control
     * paths was hit. Success responses come from soapResponse and errors from soapFault, except
     * that an unknown path gets a plain-text 404.
     */
    public final NanoHTTPD.Response handleControl(NanoHTTPD.IHTTPSession session)
            throws NanoHTTPD.ResponseException, IOException {
        HashMap<String, String> map = new HashMap<>();
        // For a POST whose body is not form data, NanoHTTPD stores the raw body under the postData
        // key. A missing key is treated as an empty body, so tag lookups then find nothing.
        session.parseBody(map);
        String body = map.get("postData");
        if (body == null) {
            body = "";
        }
        // NanoHTTPD stores header names in lower case, which is why SOAPAction is looked up as
        // soapaction.
        String header = session.getHeaders().get("soapaction");
        String trimmed;
        String action;
        // A header such as "urn:schemas-upnp-org:service:AVTransport:1#Play" loses its quotes and
        // spaces, and the text after # becomes Play. With no # the whole trimmed value is used. A
        // missing or blank result leads to a 401 fault.
        if (header == null || (trimmed = StringsKt.trim(header, '"', ' ')) == null
                || StringsKt.isBlank(action = StringsKt.substringAfter(trimmed, '#', trimmed))) {
            action = null;
        }
        if (action == null) {
            AppLog.INSTANCE.log("\u63a7\u5236\u8bf7\u6c42 " + session.getUri() + "\uff0c\u52a8\u4f5c\u89e3\u6790\u5931\u8d25: "
                    + session.getHeaders().get("soapaction"));
            return soapFault(401, "Invalid Action");
        }
        // Polling actions are not logged.
        if (!action.equals("GetTransportInfo") && !action.equals("GetPositionInfo") && !action.equals("GetMediaInfo")) {
            AppLog.INSTANCE.log("\u63a7\u5236 " + StringsKt.substringAfter(session.getUri(), '/', session.getUri()) + "#" + action);
        }
        String remoteIp;
        // A failed IP lookup leaves an empty string, which still builds a RemoteDevice for the
        // gate to judge.
        try {
            remoteIp = session.getRemoteIpAddress();
        } catch (Throwable e) {
            remoteIp = null;
        }
        if (remoteIp == null) {
            remoteIp = "";
        }
        String uri = session.getUri();
        if (uri != null) {
            // Dispatch matches exact paths. Any other path, or a null path, falls through to a
            // 404.
            switch (uri) {
                case "/RenderingControl/control": {
                    // Reported by GetVolume when there is no AudioManager to ask.
                    int volume = 100;
                    switch (action) {
                        case "SetVolume": {
                            // A missing or non-numeric DesiredVolume changes nothing, but the
                            // request is still answered with success.
                            String desired = CastUtils.tagValue(body, "DesiredVolume");
                            if (desired != null) {
                                String value = StringsKt.trim(desired).toString();
                                if (value != null) {
                                    Number number = StringsKt.toIntOrNull(value, 10);
                                    if (number != null) {
                                        int requested = number.intValue();
                                        if (audioManager != null) {
                                            // Example: a request of 55 with a stream maximum of 15
                                            // gives (55 × 15 + 50) / 100 = 875 / 100 = 8. A
                                            // request of 150 is first clamped to 100 and so sets
                                            // the maximum.
                                            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                            // Map the 0..100 percentage onto the stream's own range, rounded.
                                            int level = (Math.max(0, Math.min(requested, 100)) * streamMaxVolume + 50) / 100;
                                            try {
                                                // Flag 0 asks for no volume UI. Any exception from
                                                // the call is ignored, and the action still
                                                // succeeds.
                                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                                            } catch (Throwable e) {}
                                        }
                                        AppLog.INSTANCE.log("\u97f3\u91cf \u2192 " + requested);
                                    }
                                }
                            }
                            break;
                        }
                        case "GetVolume": {
                            if (audioManager != null) {
                                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // A maximum of at least 1 avoids dividing by zero. Example: level
                                // 8 of 15 gives 800 / 15 = 53 by integer division, so reading back
                                // after SetVolume 55 can report a slightly different number.
                                int max = streamMaxVolume < 1 ? 1 : streamMaxVolume;
                                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
                            }
                            List list = Collections.singletonList(new Pair("CurrentVolume", String.valueOf(volume)));
                            return soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, list);
                        }
                        case "SetMute": {
                            String desired = CastUtils.tagValue(body, "DesiredMute");
                            String value;
                            boolean mute;
                            if (desired != null && (value = StringsKt.trim(desired).toString()) != null) {
                                // Only 1 or true, in any case, mutes. Any other value, or a
                                // missing tag, unmutes.
                                mute = value.equals("1") || value.equalsIgnoreCase("true");
                            } else {
                                mute = false;
                            }
                            if (audioManager != null) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                            mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
                                } catch (Throwable e) {}
                            }
                            AppLog.INSTANCE.log("\u9759\u97f3 \u2192 " + mute);
                            break;
                        }
                        case "GetMute": {
                            // Reported as 1 or 0, the form UPnP booleans take in these responses.
                            String muted = (audioManager == null ? false : audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) ? "1" : "0";
                            List list = Collections.singletonList(new Pair("CurrentMute", muted));
                            return soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, list);
                        }
                        default:
                            return soapFault(401, "Invalid Action");
                    }
                    // Reached only by SetVolume and SetMute, which answer with an empty response
                    // whatever the outcome.
                    return soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, Collections.emptyList());
                }
                case "/AVTransport/control": {
                    // Actions that change the session pass the same gate as Play.
                    if ((action.equals("Stop") || action.equals("Pause") || action.equals("Seek")
                            || action.equals("SetAVTransportURI")) && !this.gate.isAllowed(
                            new RemoteDevice(remoteIp, "DLNA@".concat(remoteIp), remoteIp, CastProtocol.DLNA))) {
                        return soapFault(701, "Host not enabled / not same room");
                    }
                    switch (action) {
                        case "GetMediaInfo": {
                            String currentUri = this.currentUri;
                            String currentMetaData = this.currentMetaData;
                            // Track count and duration are fixed values; null URI or metadata are
                            // reported as empty elements.
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                    Arrays.asList(new Pair("NrTracks", "1"),
                                            new Pair("MediaDuration", "00:00:00"),
                                            new Pair("CurrentURI", currentUri == null ? "" : currentUri),
                                            new Pair("CurrentURIMetaData", currentMetaData == null ? "" : currentMetaData),
                                            new Pair("NextURI", ""), new Pair("NextURIMetaData", ""),
                                            new Pair("PlayMedium", "NETWORK"),
                                            new Pair("RecordMedium", "NOT_IMPLEMENTED"),
                                            new Pair("WriteStatus", "NOT_IMPLEMENTED")));
                        }
                        case "Play": {
                            RemoteDevice device = new RemoteDevice(remoteIp, "DLNA@".concat(remoteIp), remoteIp,
                                    CastProtocol.DLNA);
                            String currentUri = this.currentUri;
                            int code;
                            String description;
                            // A refused Play leaves all transport state untouched and answers with
                            // fault 701.
                            if (!this.gate.isAllowed(device)) {
                                AppLog.INSTANCE.log("Play \u88ab\u62d2\uff1a\u672a\u6388\u6743/\u975e\u540c\u623f\u95f4 ("
                                        + remoteIp + ")");
                                code = 701;
                                description = "Host not enabled / not same room";
                            } else {
                                // A session exists and no new URI was set: resume playback.
                                if (this.currentSession != null && !newUriPending) {
                                    // With no player activity, nothing is posted, yet the resume
                                    // is still reported as successful.
                                    CastPlayerActivity activity = PlayerState.activity;
                                    if (activity != null) {
                                        // Posted to the UI thread, because the activity's player
                                        // must be driven from there rather than from this request
                                        // thread.
                                        activity.runOnUiThread(new PlayerCommand(activity, 4));
                                    }
                                    AppLog.INSTANCE.log("Play \u2192 \u7ee7\u7eed\u64ad\u653e");
                                    return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                            Collections.emptyList());
                                }
                                // A null or blank URI, whether never set or cleared by a
                                // SetAVTransportURI without CurrentURI, ends in fault 716.
                                if (currentUri != null && !StringsKt.isBlank(currentUri)) {
                                    // Cleared before loading, so the next Play resumes this
                                    // session instead of reloading.
                                    newUriPending = false;
                                    String metaData = this.currentMetaData;
                                    String lowerMetaData;
                                    if (metaData != null) {
                                        // Lowercasing with Locale.ROOT keeps the class match
                                        // case-insensitive regardless of the device locale.
                                        lowerMetaData = metaData.toLowerCase(Locale.ROOT);
                                    } else {
                                        lowerMetaData = null;
                                    }
                                    if (lowerMetaData == null) {
                                        lowerMetaData = "";
                                    }
                                    // The UPnP item class in the metadata decides the kind; otherwise the file extension.
                                    MediaKind kind;
                                    // For example, metadata holding object.item.videoItem contains
                                    // videoitem and gives VIDEO. Image is tested first, then
                                    // audio, then video.
                                    if (lowerMetaData.indexOf("imageitem") >= 0) {
                                        kind = MediaKind.IMAGE;
                                    } else if (lowerMetaData.indexOf("audioitem") >= 0) {
                                        kind = MediaKind.AUDIO;
                                    } else if (lowerMetaData.indexOf("videoitem") >= 0) {
                                        kind = MediaKind.VIDEO;
                                    } else {
                                        String path = StringsKt.substringBefore(currentUri, '?', currentUri).toLowerCase(Locale.ROOT);
                                        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                                                || path.endsWith(".gif") || path.endsWith(".bmp")
                                                || path.endsWith(".webp")) {
                                            kind = MediaKind.IMAGE;
                                        } else if (path.endsWith(".mp3") || path.endsWith(".flac")
                                                || path.endsWith(".aac") || path.endsWith(".wav")
                                                || path.endsWith(".m4a") || path.endsWith(".ogg")) {
                                            kind = MediaKind.AUDIO;
                                        } else {
                                            kind = MediaKind.VIDEO;
                                        }
                                    }
                                    AppLog.INSTANCE.log("Play \u653e\u884c \u2192 " + kind + " \u64ad\u653e");
                                    // Each load gets a fresh random session id, even for the same
                                    // URI.
                                    String sessionId = UUID.randomUUID().toString();
                                    SessionCallback callback = new SessionCallback(this);
                                    CastSession castSession = new CastSession(sessionId, device, kind, callback);
                                    // The session is published before the listener calls, so a
                                    // concurrent GetTransportInfo already sees media present.
                                    // setSession is called before load.
                                    this.currentSession = castSession;
                                    this.listener.setSession(castSession);
                                    String metaDataForTitle = this.currentMetaData;
                                    String rawTitle;
                                    String title;
                                    // Entities are decoded with &amp; last, so a title containing
                                    // &amp;lt; becomes &lt; rather than <.
                                    if (metaDataForTitle != null && !StringsKt.isBlank(metaDataForTitle)
                                            && (rawTitle = CastUtils.tagValue(metaDataForTitle, "title")) != null) {
                                        title = rawTitle.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                                .replace("&apos;", "'").replace("&amp;", "&");
                                    } else {
                                        title = null;
                                    }
                                    // The title is null when there is no metadata or no title tag.
                                    MediaMetadata metadata = new MediaMetadata(title, currentUri);
                                    this.listener.load(castSession, metadata);
                                    return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                            Collections.emptyList());
                                }
                                AppLog.INSTANCE.log("Play \u65e0URL\uff08\u53ef\u80fd\u662f\u955c\u50cf\uff0c\u9700native\uff09");
                                code = 716;
                                description = "Resource not found";
                            }
                            return soapFault(code, description);
                        }
                        case "Seek": {
                            // The Seek target is taken from the Target tag. A blank or missing
                            // target, a part count other than two or three, or a parse error all
                            // give position 0.
                            String target = CastUtils.tagValue(body, "Target");
                            long positionMs;
                            if (target != null && !StringsKt.isBlank(target)) {
                                // Target is "MM:SS" or "HH:MM:SS", optionally with fractional seconds.
                                List<String> parts = TextOps.split(StringsKt.trim(target).toString(), new String[]{":"});
                                try {
                                    int size = parts.size();
                                    if (size == 2) {
                                        // Example: 05:10 gives (5 × 60 + 10) × 1000 = 310000 ms.
                                        positionMs = (Long.parseLong(parts.get(0)) * 60
                                                + Long.parseLong(StringsKt.substringBefore(parts.get(1), '.', parts.get(1)))) * 1000;
                                    } else if (size == 3) {
                                        // Example: 00:01:30.500 gives (1 × 60 + 0 + 30) × 1000 =
                                        // 90000 ms; the fractional .500 is dropped by
                                        // substringBefore.
                                        long hoursInSeconds = Long.parseLong(parts.get(0)) * 3600;
                                        positionMs = 1000 * (Long.parseLong(parts.get(1)) * 60 + hoursInSeconds
                                                + Long.parseLong(StringsKt.substringBefore(parts.get(2), '.', parts.get(2))));
                                    } else {
                                        positionMs = 0L;
                                    }
                                } catch (Exception e) {
                                    positionMs = 0L;
                                }
                            } else {
                                positionMs = 0L;
                            }
                            CastPlayerActivity activity = PlayerState.activity;
                            if (activity != null) {
                                // The computed position is posted to the UI thread. The action
                                // reports success even when there is no player activity.
                                activity.runOnUiThread(new SeekRunnable(1, positionMs, activity));
                            }
                            AppLog.INSTANCE.log("Seek \u2192 \u5feb\u8fdb\u5230 " + target);
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                    Collections.emptyList());
                        }
                        case "Stop": {
                            CastPlayerActivity activity = PlayerState.activity;
                            if (activity != null) {
                                // The player is told to stop first. The session is then cleared
                                // before listener.stop, so a concurrent GetTransportInfo already
                                // reports NO_MEDIA_PRESENT.
                                activity.runOnUiThread(new PlayerCommand(activity, 3));
                            }
                            CastSession castSession = this.currentSession;
                            if (castSession != null) {
                                this.currentSession = null;
                                this.listener.stop(castSession, StopReason.USER_STOP);
                            }
                            // currentUri is kept. A later Play without a new URI finds no session
                            // and loads the same URI again as a new session.
                            newUriPending = false;
                            AppLog.INSTANCE.log("Stop \u2192 \u505c\u6b62");
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                    Collections.emptyList());
                        }
                        case "SetAVTransportURI": {
                            String rawUri = CastUtils.tagValue(body, "CurrentURI");
                            String newUri;
                            if (rawUri != null) {
                                String trimmedUri = StringsKt.trim(rawUri).toString();
                                // The URI arrives entity-encoded inside the SOAP body. It is
                                // trimmed and then decoded with &amp; last, so &amp;amp; becomes
                                // &amp; rather than &.
                                newUri = trimmedUri.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                        .replace("&apos;", "'").replace("&amp;", "&");
                            } else {
                                newUri = null;
                            }
                            this.currentUri = newUri;
                            String rawMetaData = CastUtils.tagValue(body, "CurrentURIMetaData");
                            this.currentMetaData = rawMetaData == null ? null : rawMetaData.replace("&lt;", "<")
                                    .replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                            // Set even when the URI is missing. A following Play then skips
                            // resuming, finds no URI and answers 716. The current session itself
                            // is not stopped here.
                            newUriPending = true;
                            String currentUri = this.currentUri;
                            AppLog.INSTANCE.log("\u6536\u5230\u89c6\u9891\u5730\u5740: ".concat(currentUri == null ? "(\u7a7a!)" : currentUri));
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                    Collections.emptyList());
                        }
                        case "Pause": {
                            CastPlayerActivity activity = PlayerState.activity;
                            if (activity != null) {
                                // Only the player is told to pause. The paused state seen by
                                // GetTransportInfo comes from PlayerState.playing, not from this
                                // server.
                                activity.runOnUiThread(new PlayerCommand(activity, 5));
                            }
                            AppLog.INSTANCE.log("Pause \u2192 \u6682\u505c");
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                                    Collections.emptyList());
                        }
                        case "GetPositionInfo": {
                            Pair track = new Pair("Track", "1");
                            // Duration and position are read from PlayerState at request time and
                            // formatted by CastUtils.formatTime.
                            Pair trackDuration = new Pair("TrackDuration", CastUtils.formatTime(PlayerState.duration));
                            String currentMetaData = this.currentMetaData;
                            Pair trackMetaData = new Pair("TrackMetaData", currentMetaData == null ? "" : currentMetaData);
                            String currentUri = this.currentUri;
                            Pair trackUri = new Pair("TrackURI", currentUri == null ? "" : currentUri);
                            Pair relTime = new Pair("RelTime", CastUtils.formatTime(PlayerState.position));
                            // AbsTime repeats the relative position because only one track is ever
                            // reported. The counters are fixed at 0.
                            String absTime = CastUtils.formatTime(PlayerState.position);
                            List list = Arrays.asList(track, trackDuration, trackMetaData, trackUri, relTime,
                                    new Pair("AbsTime", absTime), new Pair("RelCount", "0"),
                                    new Pair("AbsCount", "0"));
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, list);
                        }
                        case "GetTransportInfo": {
                            // With a session, the state follows the player's playing flag; without
                            // one, it is NO_MEDIA_PRESENT regardless of the player.
                            String state = this.currentSession == null ? "NO_MEDIA_PRESENT"
                                    : PlayerState.playing ? "PLAYING" : "PAUSED_PLAYBACK";
                            List list = Arrays.asList(new Pair("CurrentTransportState", state),
                                    new Pair("CurrentTransportStatus", "OK"), new Pair("CurrentSpeed", "1"));
                            return soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, list);
                        }
                        default:
                            break;
                    }
                    return soapFault(401, "Invalid Action");
                }
                // ConnectionManager answers are fixed and do not depend on any transport state.
                case "/ConnectionManager/control": {
                    List list;
                    switch (action) {
                        case "GetCurrentConnectionIDs":
                            list = Collections.singletonList(new Pair("ConnectionIDs", "0"));
                            break;
                        case "GetProtocolInfo":
                            // Declares that any http-get video, audio or image type, or
                            // application/octet-stream, can be played.
                            list = Arrays.asList(new Pair("Source", ""),
                                    new Pair("Sink",
                                            "http-get:*:video/*:*,http-get:*:audio/*:*,http-get:*:image/*:*,http-get:*:application/octet-stream:*"));
                            break;
                        case "GetCurrentConnectionInfo":
                            list = Arrays.asList(new Pair("RcsID", "0"), new Pair("AVTransportID", "0"),
                                    new Pair("ProtocolInfo", ""), new Pair("PeerConnectionManager", ""),
                                    new Pair("PeerConnectionID", "-1"), new Pair("Direction", "Input"),
                                    new Pair("Status", "OK"));
                            break;
                        default:
                            return soapFault(401, "Invalid Action");
                    }
                    return soapResponse("urn:schemas-upnp-org:service:ConnectionManager:1", action, list);
                }
                default:
                    break;
            }
        }
        // Reached for any path other than the three control paths, and for a null path.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    /**
     * Entry point for every request, which routes GET to the descriptions and POST to control. Any
     * other method, such as an event SUBSCRIBE, gets an empty 200.
     */
    @Override
    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response;
        try {
            NanoHTTPD.Method method = session.getMethod();
            if (method == NanoHTTPD.Method.GET) {
                response = serveDescription(session);
            } else if (method == NanoHTTPD.Method.POST) {
                response = handleControl(session);
            } else {
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "");
            }
        } catch (Exception e) {
            AppLog.INSTANCE.log("HTTP\u9519\u8bef " + session.getUri() + ": " + e.getMessage());
            response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "error");
        }
        return response;
    }
}
