/*
 * Rewrites a passport-step kiosk page so that its form also posts the booking locator. When the
 * content holds both a 'LookupPnr' value and the hidden componentState PASSPORT input, a hidden
 * pnr input carrying that value is inserted right after that input. This element works only
 * through processHack; its pattern and strategy accessors return null.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements.hack;

import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.DeanonymizeStrategy;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements.IElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class MovePnrToFormInputSubmit implements IElement {

	/**
	 * Serves both as a regex and as the replacement anchor; it contains no regex metacharacters,
	 * so it matches itself literally.
	 */
	private static final String COMPONENT_STATE_SIGNATURE = "<input type=\"hidden\" name=\"componentState\" value=\"PASSPORT\">";

	@Override
	public Pattern getPattern() {
		return null;
	}

	@Override
	public DeanonymizeStrategy getDeanonymizer() {
		return null;
	}
	
	@Override
	public boolean isHack() {
		return true;
	}
	
	@Override
	public String processHack(String htmlContent) {
		Pattern componentStatePattern = Pattern.compile(COMPONENT_STATE_SIGNATURE, Pattern.MULTILINE);
		Pattern lookupPnrPattern = Pattern.compile("'LookupPnr'\\s*:\\s*'(?<pnr>[^']*)'", Pattern.MULTILINE);
		
		Matcher componentStateMatcher = componentStatePattern.matcher(htmlContent);
		Matcher lookupPnrMatcher = lookupPnrPattern.matcher(htmlContent);
		
		// The value from the first LookupPnr match is used; if either marker is missing, the
		// content is returned unchanged.
		if (lookupPnrMatcher.find() && componentStateMatcher.find()) {
			String pnrLocator = lookupPnrMatcher.group("pnr");
			return addPnrIntoSubmit(htmlContent, pnrLocator);
		}
		
		return htmlContent;
	}

	private String addPnrIntoSubmit(String htmlContent, String pnr) {
		// replaceAll inserts the pnr input after every occurrence of the signature, not only after
		// the first one.
		return htmlContent.replaceAll(
				COMPONENT_STATE_SIGNATURE, 
				COMPONENT_STATE_SIGNATURE + "\n" 
						+ "<input type=\"hidden\" name=\"pnr\" value=\"" + pnr + "\"/>");
	}


}
