package com.minevel.vast;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * A VAST NonLinear element (inside NonLinearAds): its size and timing attributes, its resource
 * (StaticResource, IFrameResource or HTMLResource), click-through and click tracking, and its
 * AdParameters.
 */
public class APSVASTNonLinearNode extends APSVASTXMLNode {

	public APSVASTNonLinearNode(Element element) {
		super(element);
	}

	public APSVASTNonLinearNode(APSVASTXMLNode node) {
		super(node.getElement());
	}

	public String identifier() {
		return attribute("id");
	}

	/** Width in pixels, -1 when not given. */
	public int width() {
		return intAttribute("width", -1);
	}

	/** Height in pixels, -1 when not given. */
	public int height() {
		return intAttribute("height", -1);
	}

	public int expandedWidth() {
		return intAttribute("expandedWidth", -1);
	}

	public int expandedHeight() {
		return intAttribute("expandedHeight", -1);
	}

	public boolean scalable() {
		return booleanAttribute("scalable", false);
	}

	public boolean maintainAspectRatio() {
		return booleanAttribute("maintainAspectRatio", false);
	}

	/** The suggested display time in seconds, -1 when not given or not a VAST time. */
	public double minSuggestedDuration() {
		return durationFromString(attribute("minSuggestedDuration"));
	}

	/** The apiFramework attribute (for example "IGNITE"), or null. */
	public String apiFramework() {
		String framework = attribute("apiFramework");
		return (framework != null && framework.trim().length() > 0) ? framework.trim() : null;
	}

	/** The StaticResource URL, or null. */
	public String staticResource() {
		return childText("StaticResource");
	}

	/** The creativeType of the StaticResource (for example "image/png"), or null. */
	public String staticResourceCreativeType() {
		APSVASTXMLNode resource = child("StaticResource");
		if (resource == null) return null;
		String type = resource.attribute("creativeType");
		if (type == null) type = resource.attribute("type"); // VAST 2.0 spelling
		return (type != null) ? type.trim().toLowerCase(java.util.Locale.US) : null;
	}

	/** The IFrameResource URL, or null. */
	public String iframeResource() {
		return childText("IFrameResource");
	}

	/** The HTMLResource markup, or null. */
	public String htmlResource() {
		return childText("HTMLResource");
	}

	/** The creativeType of whichever resource is present, or null. */
	public String resourceType() {
		if (staticResource() != null) return staticResourceCreativeType();
		if (htmlResource() != null) return "text/html";
		if (iframeResource() != null) return "text/html";
		return null;
	}

	public String clickThrough() {
		return childText("NonLinearClickThrough");
	}

	public ArrayList<String> clickTrackings() {
		return childTexts("NonLinearClickTracking");
	}

	/** The raw AdParameters text, or null. */
	public String adParameters() {
		return childText("AdParameters");
	}

	/** The AdParameters element itself, or null. */
	public APSVASTXMLNode adParametersNode() {
		return child("AdParameters");
	}
}
