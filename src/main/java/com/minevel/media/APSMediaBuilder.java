package com.minevel.media;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.minevel.extensions.APSFrameworkExtension;
import com.minevel.hub.KRHub;
import com.minevel.utilities.VPUtilities;
import com.minevel.vast.APSVASTNonLinearNode;
import com.minevel.vast.APSVASTXMLNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the player's media units from the document at a URL.
 * <p>
 * A VAST (2.0 / 3.0) document:
 * <ul>
 * <li>Each InLine Linear creative becomes a unit: the best playable MediaFile is its url; the
 * Impression, Error and TrackingEvents URLs become its tracking URLs under the VAST event names
 * (a progress event is filed under its offset time, which the player reads with
 * APSVASTXMLNode.durationFromString).</li>
 * <li>Each NonLinearAds creative becomes an overlay (image, HTML, or the type a framework
 * extension registered for its apiFramework sets) shown from the start for its
 * minSuggestedDuration. It goes on the unit of the same ad, or, for an ad without a Linear, on the
 * last unit of the document.</li>
 * <li>Ads with a sequence attribute play in sequence order; ads without one form the buffet
 * (fallbacks used when a unit fails), and the first of them plays when no ad has a sequence.</li>
 * <li>A Wrapper is followed through its VASTAdTagURI (at most 5 levels deep), its tracking
 * URLs added to the units found there.</li>
 * </ul>
 * A configuration document (root element configuration, see unitsFromConfiguration) lists the
 * units and their timeline overlays (text, button, skip, mid-roll breaks...) itself.
 * <p>
 * A URL that is neither (a media file, a stream playlist) becomes one unit with that url.
 * <p>
 * configureFromURL blocks until the document is read; on the main thread the reading runs on a
 * worker thread, because Android forbids network access on the main thread.
 */
public class APSMediaBuilder {

	private static final String kTag = "VastPlayer";
	private static final String kOverlayTypePrefix = "com.minevel.mp.overlays.";
	private static final int kMaxWrapperDepth = 5;
	private static final int kMaxRedirects = 5;
	private static final int kTimeout = 15000;
	private static final int kSniffLength = 4096;
	private static final String kAssetPrefix = "/android_asset/";
	private static final String[] kMediaExtensions = { ".mp4", ".m4v", ".3gp", ".3gpp", ".webm", ".mkv", ".mov", ".ts", ".m3u8", ".mp3", ".m4a", ".aac", ".ogg", ".wav" };

	/** Largest NonLinear size that fits the player, in pixels; 0 or less means no limit. */
	public int bannerMaxSizeHeight;
	public int bannerMaxSizeWidth;

	private ArrayList<APSMediaUnit> _mediaUnits = new ArrayList<APSMediaUnit>();
	private KRHub _extensions;
	private Context _context;

	public APSMediaBuilder() {
		bannerMaxSizeHeight = -1;
		bannerMaxSizeWidth = -1;
		attachToPlayer();
	}

	/**
	 * Takes the player (where the framework extensions are registered) and its activity (for
	 * file:///android_asset/ URLs). Only on a thread with a Looper: APSMediaPlayer.getInstance makes
	 * its Handler on the calling thread.
	 */
	private void attachToPlayer() {
		if (Looper.myLooper() == null) return;
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		_extensions = player;
		if (player.getActivity() != null) _context = player.getActivity().getApplicationContext();
	}

	public void configureFromURL(final URL url) {
		_mediaUnits = new ArrayList<APSMediaUnit>();
		if (url == null) return;
		attachToPlayer();
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
			final ArrayList<APSMediaUnit> result = new ArrayList<APSMediaUnit>();
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					result.addAll(unitsFromURL(url, 0));
				}
			}, "APSMediaBuilder");
			worker.start();
			try {
				worker.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			_mediaUnits = result;
		}
		else {
			_mediaUnits = unitsFromURL(url, 0);
		}
		Log.d(kTag, "built " + _mediaUnits.size() + " unit(s) from " + url);
	}

	public ArrayList<APSMediaUnit> mediaUnits() {
		return _mediaUnits;
	}

	// ------------------------------------------------------------------------------------------
	// reading the document

	private ArrayList<APSMediaUnit> unitsFromURL(URL url, int depth) {
		ArrayList<APSMediaUnit> units = new ArrayList<APSMediaUnit>();
		if (looksLikeMediaFile(url)) {
			units.add(unitWithURL(url.toString()));
			return units;
		}
		String[] contentType = new String[1];
		InputStream in = null;
		try {
			in = open(url, contentType);
			String type = (contentType[0] != null) ? contentType[0].toLowerCase(Locale.US) : "";
			if (type.startsWith("video/") || type.startsWith("audio/") || type.contains("mpegurl")) {
				units.add(unitWithURL(url.toString()));
				return units;
			}
			BufferedInputStream buffered = new BufferedInputStream(in);
			if (!startsWithMarkup(buffered)) {
				units.add(unitWithURL(url.toString()));
				return units;
			}
			APSVASTXMLNode root = APSVASTXMLNode.parse(buffered);
			if (root == null) {
				Log.w(kTag, "not a readable XML document: " + url);
				return units;
			}
			if (root.name().equals("configuration")) return unitsFromConfiguration(root);
			if (!root.name().equals("VAST")) {
				// some other XML (a DASH manifest for example): handed to the media player as it is
				units.add(unitWithURL(url.toString()));
				return units;
			}
			return unitsFromVAST(root, depth);
		}
		catch (Exception e) {
			Log.w(kTag, "cannot read " + url + ": " + e);
			return units;
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (IOException e) {
			}
		}
	}

	private boolean looksLikeMediaFile(URL url) {
		String path = url.getPath();
		if (path == null) return false;
		path = path.toLowerCase(Locale.US);
		for (String extension : kMediaExtensions) {
			if (path.endsWith(extension)) return true;
		}
		return false;
	}

	/** Opens url (following redirects, also between http and https); contentType[0] receives the content type when known. */
	private InputStream open(URL url, String[] contentType) throws IOException {
		if ("file".equals(url.getProtocol()) && url.getPath() != null && url.getPath().startsWith(kAssetPrefix)) {
			if (_context == null) throw new IOException("no context for " + url);
			return _context.getAssets().open(URLDecoder.decode(url.getPath().substring(kAssetPrefix.length()), "UTF-8"));
		}
		URL current = url;
		for (int redirects = 0; redirects <= kMaxRedirects; redirects++) {
			URLConnection connection = current.openConnection();
			connection.setConnectTimeout(kTimeout);
			connection.setReadTimeout(kTimeout);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				http.setInstanceFollowRedirects(true);
				int code = http.getResponseCode();
				if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
					current = new URL(current, http.getHeaderField("Location"));
					http.disconnect();
					continue;
				}
				if (code >= 400) {
					http.disconnect();
					throw new IOException("HTTP " + code);
				}
			}
			contentType[0] = connection.getContentType();
			return connection.getInputStream();
		}
		throw new IOException("too many redirects");
	}

	/** Whether the first character after a byte order mark and white space is '<'; the stream is reset. */
	private boolean startsWithMarkup(BufferedInputStream in) throws IOException {
		in.mark(kSniffLength);
		byte[] head = new byte[kSniffLength];
		int length = 0;
		int read;
		while (length < head.length && (read = in.read(head, length, head.length - length)) != -1) {
			length += read;
		}
		in.reset();
		int i = 0;
		if (length >= 2 && ((head[0] & 0xff) == 0xfe || (head[0] & 0xff) == 0xff) && ((head[1] & 0xff) == 0xfe || (head[1] & 0xff) == 0xff)) return true; // UTF-16
		if (length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) i = 3;
		for (; i < length; i++) {
			char c = (char) (head[i] & 0xff);
			if (Character.isWhitespace(c)) continue;
			return c == '<';
		}
		return false;
	}

	private APSMediaUnit unitWithURL(String url) {
		APSMediaUnit unit = new APSMediaUnit();
		unit.url = url;
		return unit;
	}

	// ------------------------------------------------------------------------------------------
	// configuration

	/**
	 * The units of a configuration document, in document order:
	 * <pre>
	 * &lt;configuration&gt;
	 *  &lt;unit url="..." controls="bottom|top|none" autoplay="true" pinchtofullscreen="false" debug="false"&gt;
	 *   &lt;controls aps_controls_components="15"/&gt;
	 *   &lt;TrackingEvents&gt;&lt;Tracking event="launch"&gt;URL&lt;/Tracking&gt;&lt;/TrackingEvents&gt;
	 *   &lt;overlay type="text" start="5" end="+10" position="bottom" width="100%" height="30" x="0" y="0"
	 *            fadein="0.5" repeat="-1" zindex="0"&gt;
	 *    &lt;parameters aps_text="Hello"/&gt;
	 *    &lt;TrackingEvents&gt;...&lt;/TrackingEvents&gt;
	 *   &lt;/overlay&gt;
	 *  &lt;/unit&gt;
	 * &lt;/configuration&gt;
	 * </pre>
	 * An overlay type without a dot is a registered one of com.minevel.mp.overlays (text, image,
	 * button, html, skip, midroll, youtube, vimeo); an overlay without type is an empty break. Start
	 * and end points are those of APSMediaOverlay ("10", "50%", "+5"); absent attributes keep the
	 * defaults.
	 */
	private ArrayList<APSMediaUnit> unitsFromConfiguration(APSVASTXMLNode root) {
		ArrayList<APSMediaUnit> units = new ArrayList<APSMediaUnit>();
		for (APSVASTXMLNode element : root.children("unit")) {
			APSMediaUnit unit = new APSMediaUnit();
			unit.url = element.attribute("url");
			unit.controlsDisplay = enumValue(APSMediaUnit.APSMediaControlsDisplay.class, "APSMediaControlsDisplay", element.attribute("controls"), unit.controlsDisplay);
			unit.shouldAutoplay = element.booleanAttribute("autoplay", unit.shouldAutoplay);
			unit.pinchToFullscreen = element.booleanAttribute("pinchtofullscreen", unit.pinchToFullscreen);
			unit.debug = element.booleanAttribute("debug", unit.debug);
			APSVASTXMLNode controls = element.child("controls");
			if (controls != null) unit.controlsParameters = new HashMap<String, Object>(controls.attributes());
			addTrackingEvents(unit, element.child("TrackingEvents"), -1);
			for (APSVASTXMLNode overlayElement : element.children("overlay")) {
				try {
					unit.addOverlay(overlayFromConfiguration(overlayElement));
				}
				catch (NumberFormatException e) {
					Log.w(kTag, "overlay left out, bad number: " + e.getMessage());
				}
			}
			units.add(unit);
		}
		return units;
	}

	private APSMediaOverlay overlayFromConfiguration(APSVASTXMLNode element) {
		APSMediaOverlay overlay = new APSMediaOverlay();
		String type = element.attribute("type");
		if (type != null) overlay.type = type.contains(".") ? type : kOverlayTypePrefix + type;
		if (element.attribute("start") != null) overlay.setStartPoint(element.attribute("start").trim());
		if (element.attribute("end") != null) overlay.setEndPoint(element.attribute("end").trim());
		overlay.position = enumValue(APSMediaOverlay.APSMediaOverlayPosition.class, "kAPSMediaOverlayPosition", element.attribute("position"), overlay.position);
		if (element.attribute("width") != null) overlay.width = element.attribute("width").trim();
		if (element.attribute("height") != null) overlay.height = element.attribute("height").trim();
		overlay.absoluteOffsetX = element.attribute("x");
		overlay.absoluteOffsetY = element.attribute("y");
		if (element.attribute("fadein") != null) overlay.fadeInDuration = Float.parseFloat(element.attribute("fadein"));
		if (element.attribute("repeat") != null) overlay.repeatAfter = Float.parseFloat(element.attribute("repeat"));
		overlay.zIndex = element.intAttribute("zindex", 0);
		APSVASTXMLNode parameters = element.child("parameters");
		overlay.parameters = (parameters != null) ? new HashMap<String, Object>(parameters.attributes()) : new HashMap<String, Object>();
		addTrackingEvents(overlay, element.child("TrackingEvents"), -1);
		return overlay;
	}

	/** The constant named prefix + name (case ignored), or defaultValue. */
	private static <E extends Enum<E>> E enumValue(Class<E> type, String prefix, String name, E defaultValue) {
		if (name == null) return defaultValue;
		for (E value : type.getEnumConstants()) {
			if (value.name().equalsIgnoreCase(prefix + name.trim())) return value;
		}
		return defaultValue;
	}

	// ------------------------------------------------------------------------------------------
	// VAST

	private ArrayList<APSMediaUnit> unitsFromVAST(APSVASTXMLNode root, int depth) {
		final HashMap<APSMediaUnit, Integer> sequences = new HashMap<APSMediaUnit, Integer>();
		ArrayList<APSMediaUnit> units = new ArrayList<APSMediaUnit>();
		ArrayList<APSMediaUnit> buffet = new ArrayList<APSMediaUnit>();
		ArrayList<APSMediaOverlay> looseOverlays = new ArrayList<APSMediaOverlay>();

		for (APSVASTXMLNode ad : root.children("Ad")) {
			int sequence = ad.intAttribute("sequence", -1);
			ArrayList<APSMediaUnit> adUnits = new ArrayList<APSMediaUnit>();
			APSVASTXMLNode inLine = ad.child("InLine");
			APSVASTXMLNode wrapper = ad.child("Wrapper");
			if (inLine != null) {
				APSMediaUnit unit = unitFromInLine(inLine, looseOverlays);
				if (unit != null) adUnits.add(unit);
			}
			else if (wrapper != null) {
				adUnits.addAll(unitsFromWrapper(wrapper, depth));
			}
			for (APSMediaUnit unit : adUnits) {
				if (sequence > 0) {
					sequences.put(unit, sequence);
					units.add(unit);
				}
				else {
					buffet.add(unit);
				}
			}
		}

		// stable sort: units of the same sequence keep document order
		Collections.sort(units, new Comparator<APSMediaUnit>() {
			@Override
			public int compare(APSMediaUnit a, APSMediaUnit b) {
				return sequences.get(a).compareTo(sequences.get(b));
			}
		});
		if (units.isEmpty() && !buffet.isEmpty()) units.add(buffet.remove(0));
		if (!buffet.isEmpty()) {
			for (APSMediaUnit unit : units) {
				if (unit.buffet == null || unit.buffet.isEmpty()) unit.buffet = buffet;
			}
		}

		if (!looseOverlays.isEmpty()) {
			APSMediaUnit host = null;
			for (APSMediaUnit unit : units) {
				if (unit.url != null) host = unit;
			}
			if (host == null && !units.isEmpty()) host = units.get(units.size() - 1);
			if (host == null) {
				// only non-linear ads: a unit without media that shows them
				host = new APSMediaUnit();
				host.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
				units.add(host);
			}
			for (APSMediaOverlay overlay : looseOverlays) {
				host.addOverlay(overlay);
			}
		}
		return units;
	}

	/**
	 * The unit of an InLine ad, or null when it has no playable Linear; its non-linear overlays
	 * then go to looseOverlays.
	 */
	private APSMediaUnit unitFromInLine(APSVASTXMLNode inLine, ArrayList<APSMediaOverlay> looseOverlays) {
		ArrayList<String> impressions = inLine.childTexts("Impression");
		ArrayList<String> errors = inLine.childTexts("Error");
		APSMediaUnit unit = null;
		ArrayList<APSMediaOverlay> overlays = new ArrayList<APSMediaOverlay>();

		APSVASTXMLNode creatives = inLine.child("Creatives");
		if (creatives != null) {
			for (APSVASTXMLNode creative : creatives.children("Creative")) {
				APSVASTXMLNode linear = creative.child("Linear");
				if (linear != null && unit == null) unit = unitFromLinear(linear);
				APSVASTXMLNode nonLinearAds = creative.child("NonLinearAds");
				if (nonLinearAds != null) {
					APSMediaOverlay overlay = overlayFromNonLinearAds(nonLinearAds, errors);
					if (overlay != null) overlays.add(overlay);
				}
			}
		}

		if (unit != null) {
			for (String impression : impressions) appendTracking(unit, "impression", impression);
			for (String error : errors) appendTracking(unit, "error", error.replace("[ERRORCODE]", "405"));
			for (APSMediaOverlay overlay : overlays) unit.addOverlay(overlay);
		}
		else if (!overlays.isEmpty()) {
			// the ad's impression is counted when its first overlay is shown
			for (String impression : impressions) appendTracking(overlays.get(0), "impression", impression);
			looseOverlays.addAll(overlays);
		}
		return unit;
	}

	private APSMediaUnit unitFromLinear(APSVASTXMLNode linear) {
		String mediaURL = chooseMediaFile(linear.child("MediaFiles"));
		if (mediaURL == null) {
			Log.w(kTag, "Linear without a playable MediaFile");
			return null;
		}
		APSMediaUnit unit = unitWithURL(mediaURL);
		double duration = APSVASTXMLNode.durationFromString(linear.childText("Duration"));
		addTrackingEvents(unit, linear.child("TrackingEvents"), duration);
		return unit;
	}

	/** Seconds from "HH:MM:SS(.mmm)" or "N%" of duration; -1 when it cannot be told. */
	private double offsetInSeconds(String offset, double duration) {
		offset = offset.trim();
		if (offset.endsWith("%")) {
			if (duration <= 0) return -1;
			try {
				return Double.parseDouble(offset.substring(0, offset.length() - 1).trim()) * duration / 100.0;
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		return APSVASTXMLNode.durationFromString(offset);
	}

	private void addTrackingEvents(APSMediaTrackableObject object, APSVASTXMLNode trackingEvents, double duration) {
		if (trackingEvents == null) return;
		for (APSVASTXMLNode tracking : trackingEvents.children("Tracking")) {
			String event = tracking.attribute("event");
			String url = tracking.text();
			if (event == null || url.length() == 0) continue;
			event = event.trim();
			if (event.equals("progress")) {
				String key = progressKey(tracking.attribute("offset"), duration);
				if (key != null) appendTracking(object, key, url);
			}
			else {
				appendTracking(object, event, url);
			}
		}
	}

	/** The key a progress event is filed under: its offset as a VAST time, or a quartile name. */
	private String progressKey(String offset, double duration) {
		if (offset == null) return null;
		offset = offset.trim();
		if (offset.endsWith("%")) {
			double seconds = offsetInSeconds(offset, duration);
			if (seconds >= 0) return APSVASTXMLNode.stringFromDuration(seconds);
			if (offset.equals("25%")) return "firstQuartile";
			if (offset.equals("50%")) return "midpoint";
			if (offset.equals("75%")) return "thirdQuartile";
			return null;
		}
		return (APSVASTXMLNode.durationFromString(offset) >= 0) ? offset : null;
	}

	/**
	 * The MediaFile the device can play best: MP4 before 3GPP, WebM, HLS and other audio/video
	 * types, VPAID and Flash left out; among files of the same type the width closest to the
	 * screen's.
	 */
	private String chooseMediaFile(APSVASTXMLNode mediaFiles) {
		if (mediaFiles == null) return null;
		String best = null;
		int bestRank = Integer.MAX_VALUE;
		int bestDistance = Integer.MAX_VALUE;
		int screenWidth = VPUtilities.getScreenWidth();
		for (APSVASTXMLNode mediaFile : mediaFiles.children("MediaFile")) {
			String url = mediaFile.text();
			if (url.length() == 0 || mediaFile.attribute("apiFramework") != null) continue;
			String type = mediaFile.attribute("type");
			type = (type != null) ? type.trim().toLowerCase(Locale.US) : "";
			int rank;
			if (type.contains("javascript") || type.contains("flash") || type.contains("shockwave")) continue;
			else if (type.equals("video/mp4")) rank = 0;
			else if (type.startsWith("video/3gp")) rank = 1;
			else if (type.equals("video/webm")) rank = 2;
			else if (type.contains("mpegurl")) rank = 3;
			else if (type.startsWith("video/") || type.startsWith("audio/")) rank = 4;
			else if (type.length() == 0) rank = 5;
			else continue;
			int width = mediaFile.intAttribute("width", 0);
			int distance = (screenWidth > 0 && width > 0) ? Math.abs(width - screenWidth) : Integer.MAX_VALUE - 1;
			if (rank < bestRank || (rank == bestRank && distance < bestDistance)) {
				best = url;
				bestRank = rank;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** One overlay from a NonLinearAds creative (the NonLinear that fits the banner size best), or null. */
	private APSMediaOverlay overlayFromNonLinearAds(APSVASTXMLNode nonLinearAds, ArrayList<String> errors) {
		APSVASTNonLinearNode node = chooseNonLinear(nonLinearAds.children("NonLinear"));
		if (node == null) return null;

		APSMediaOverlay overlay = new APSMediaOverlay();
		overlay.parameters = new HashMap<String, Object>();
		overlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom;
		if (node.width() > 0) overlay.width = String.valueOf(node.width());
		if (node.height() > 0) overlay.height = String.valueOf(node.height());
		overlay.setStartPoint("0");
		double minSuggestedDuration = node.minSuggestedDuration();
		if (minSuggestedDuration > 0) overlay.setEndPoint("+" + (int) Math.ceil(minSuggestedDuration));
		addTrackingEvents(overlay, nonLinearAds.child("TrackingEvents"), -1);
		if (node.clickThrough() != null) overlay.parameters.put("aps_click_url", node.clickThrough());
		overlay.parameters.put("aps_click_tracking", node.clickTrackings());
		overlay.parameters.put("aps_closable", Boolean.TRUE);

		String staticResource = node.staticResource();
		String creativeType = node.staticResourceCreativeType();
		if (staticResource != null && (creativeType == null || creativeType.startsWith("image/"))) {
			overlay.type = kOverlayTypePrefix + "image";
			overlay.parameters.put("aps_image_url", staticResource);
		}
		else if (staticResource != null && creativeType.contains("javascript")) {
			overlay.type = kOverlayTypePrefix + "html";
			overlay.parameters.put("aps_html", "<script type=\"text/javascript\" src=\"" + staticResource.replace("\"", "&quot;") + "\"></script>");
		}
		else if (node.htmlResource() != null) {
			overlay.type = kOverlayTypePrefix + "html";
			overlay.parameters.put("aps_html", node.htmlResource());
		}
		else if (node.iframeResource() != null) {
			overlay.type = kOverlayTypePrefix + "html";
			overlay.parameters.put("aps_html_url", node.iframeResource());
		}
		else if (staticResource != null) {
			overlay.type = kOverlayTypePrefix + "html";
			overlay.parameters.put("aps_html_url", staticResource);
		}

		String framework = node.apiFramework();
		if (framework != null) {
			Object extension = (_extensions != null) ? _extensions.adapterForTypeInGroup(APSFrameworkExtension.kAPSExtensionsTypeFormat + framework, APSMediaPlayer.kAPSMediaPlayerFrameworkExtensionsGroup) : null;
			if (extension instanceof APSFrameworkExtension) {
				ArrayList<Object> errorURLs = new ArrayList<Object>(errors);
				try {
					((APSFrameworkExtension) extension).configureOverlayfromNodeTypeErrorURLsAdParameters(overlay, node, node.resourceType(), errorURLs, adParameters(node));
				}
				catch (Exception e) {
					Log.w(kTag, "extension for " + framework + " failed: " + e);
					overlay.type = null;
				}
			}
			else {
				Log.w(kTag, "no extension registered for apiFramework " + framework);
			}
		}
		if (overlay.type == null) return null;
		if (overlay.parameters == null) overlay.parameters = new HashMap<String, Object>();
		return overlay;
	}

	/**
	 * Among the NonLinear nodes of one creative (versions of the same ad), the largest that fits
	 * bannerMaxSizeWidth x bannerMaxSizeHeight, or the smallest when none fits.
	 */
	private APSVASTNonLinearNode chooseNonLinear(ArrayList<APSVASTXMLNode> nodes) {
		APSVASTNonLinearNode bestFitting = null;
		int bestFittingArea = -1;
		APSVASTNonLinearNode smallest = null;
		int smallestArea = Integer.MAX_VALUE;
		for (APSVASTXMLNode candidate : nodes) {
			APSVASTNonLinearNode node = new APSVASTNonLinearNode(candidate);
			if (node.resourceType() == null && node.staticResource() == null && node.apiFramework() == null) continue;
			int width = Math.max(node.width(), 0);
			int height = Math.max(node.height(), 0);
			int area = width * height;
			boolean fits = (bannerMaxSizeWidth <= 0 || VPUtilities.iPhoneXToAndroid(width) <= bannerMaxSizeWidth)
					&& (bannerMaxSizeHeight <= 0 || VPUtilities.iPhoneYToAndroid(height) <= bannerMaxSizeHeight);
			if (fits && area > bestFittingArea) {
				bestFitting = node;
				bestFittingArea = area;
			}
			if (area < smallestArea) {
				smallest = node;
				smallestArea = area;
			}
		}
		return (bestFitting != null) ? bestFitting : smallest;
	}

	/**
	 * AdParameters as a map: a JSON object, an XML fragment (attributes and child texts of its
	 * root), or "name=value&amp;..." pairs; other text is kept under "value".
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> adParameters(APSVASTNonLinearNode node) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		APSVASTXMLNode adParametersNode = node.adParametersNode();
		if (adParametersNode == null) return parameters;
		ArrayList<APSVASTXMLNode> elements = adParametersNode.children(null);
		if (!elements.isEmpty()) {
			for (APSVASTXMLNode element : elements) putNode(parameters, element);
			return parameters;
		}
		String text = adParametersNode.text();
		if (text.length() == 0) return parameters;
		try {
			if (text.startsWith("{")) {
				Map<String, Object> json = new Gson().fromJson(text, HashMap.class);
				if (json != null) parameters.putAll(json);
				return parameters;
			}
			if (text.startsWith("<")) {
				APSVASTXMLNode fragment = APSVASTXMLNode.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
				if (fragment != null) {
					parameters.putAll(fragment.attributes());
					for (APSVASTXMLNode element : fragment.children(null)) putNode(parameters, element);
					return parameters;
				}
			}
			if (text.contains("=")) {
				for (String pair : text.split("&")) {
					int equals = pair.indexOf('=');
					if (equals <= 0) continue;
					parameters.put(URLDecoder.decode(pair.substring(0, equals).trim(), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1).trim(), "UTF-8"));
				}
				if (!parameters.isEmpty()) return parameters;
			}
		}
		catch (Exception e) {
			Log.w(kTag, "unreadable AdParameters: " + e);
			parameters.clear();
		}
		parameters.put("value", text);
		return parameters;
	}

	/** An element as name to text, its attributes as name.attribute. */
	private void putNode(HashMap<String, Object> parameters, APSVASTXMLNode element) {
		parameters.put(element.name(), element.text());
		for (Map.Entry<String, String> attribute : element.attributes().entrySet()) {
			parameters.put(element.name() + "." + attribute.getKey(), attribute.getValue());
		}
	}

	/**
	 * The units of the document a Wrapper points to, with the Wrapper's impression, error and
	 * linear tracking URLs added.
	 */
	private ArrayList<APSMediaUnit> unitsFromWrapper(APSVASTXMLNode wrapper, int depth) {
		ArrayList<APSMediaUnit> units = new ArrayList<APSMediaUnit>();
		String tag = wrapper.childText("VASTAdTagURI");
		if (tag == null || depth >= kMaxWrapperDepth) {
			Log.w(kTag, "wrapper without a reachable VASTAdTagURI");
			return units;
		}
		try {
			units = unitsFromURL(new URL(tag), depth + 1);
		}
		catch (Exception e) {
			Log.w(kTag, "bad VASTAdTagURI " + tag);
			return units;
		}

		ArrayList<APSMediaUnit> all = new ArrayList<APSMediaUnit>();
		for (APSMediaUnit unit : units) {
			if (!all.contains(unit)) all.add(unit);
			if (unit.buffet != null) {
				for (APSMediaUnit fallback : unit.buffet) {
					if (!all.contains(fallback)) all.add(fallback);
				}
			}
		}
		ArrayList<String> impressions = wrapper.childTexts("Impression");
		ArrayList<String> errors = wrapper.childTexts("Error");
		ArrayList<APSVASTXMLNode> trackingEvents = new ArrayList<APSVASTXMLNode>();
		APSVASTXMLNode creatives = wrapper.child("Creatives");
		if (creatives != null) {
			for (APSVASTXMLNode creative : creatives.children("Creative")) {
				APSVASTXMLNode events = creative.childAtPath("Linear", "TrackingEvents");
				if (events != null) trackingEvents.add(events);
			}
		}
		for (APSMediaUnit unit : all) {
			if (unit.url == null) {
				// a unit showing non-linear ads only: its first overlay counts the impression
				if (!unit.overlays().isEmpty()) for (String impression : impressions) appendTracking(unit.overlays().get(0), "impression", impression);
				continue;
			}
			for (String impression : impressions) appendTracking(unit, "impression", impression);
			for (String error : errors) appendTracking(unit, "error", error.replace("[ERRORCODE]", "405"));
			for (APSVASTXMLNode events : trackingEvents) addTrackingEvents(unit, events, -1);
		}
		return units;
	}

	private static void appendTracking(APSMediaTrackableObject object, String event, String url) {
		if (object.trackingURLs == null) object.trackingURLs = new HashMap<String, ArrayList<String>>();
		ArrayList<String> urls = object.trackingURLs.get(event);
		if (urls == null) {
			urls = new ArrayList<String>();
			object.trackingURLs.put(event, urls);
		}
		urls.add(url);
	}
}
