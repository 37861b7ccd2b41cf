/*
 * De-anonymizes a Sabre host response and wraps the result in CDataContent with overlong lines
 * wrapped. The processing is picked by the host command that the request mapper left in the
 * variables. PFX displays go to the PFX helper, PNR redisplay commands to the PNR helper with the
 * PNR's original personal data, and GOB or GTR commands to their mappers. Any other command, or a
 * processor that yields nothing, returns the response unchanged. Empty or unsupported responses
 * give an empty CDataContent, and any exception is logged and the original response returned.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.DisplayPfxResponseProcessingHelper;
import com.zendanix.dae.anonymizer.channel.service.DisplayPnrResponseProcessingHelper;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.xml.CDataContent;
import com.zendanix.dae.anonymizer.util.CDataContentHelper;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SabreCommandLLSRSMapper implements Action {
    private static final Logger logger = LoggerFactory.getLogger(SabreCommandLLSRSMapper.class);

    static final String HOST_COMMAND = "hostCommand";

    private final DisplayPnrResponseProcessingHelper displayPnrResponseProcessingHelper;

    private final DisplayPfxResponseProcessingHelper displayPFXResponseProcessingHelper;

    private final GobMapper gobMapper;
    private final GtrMapper gtrMapper;

    private final CDataContentHelper cDataContentHelper;

    /**
     * Responses containing ‡UTL PNR‡, NO DATA, or SIGN IN followed by a capital letter are treated
     * as unsupported.
     */
    private static final Pattern UNSUPPORTED_RESPONSE_PATTERN = Pattern.compile("(‡UTL PNR‡)|(NO DATA)|(SIGN IN [A-Z])");

    @BeanAwareConstructor
    SabreCommandLLSRSMapper(String[] args,
                            DisplayPnrResponseProcessingHelper displayPnrResponseProcessingHelper,
                            CDataContentHelper cDataContentHelper,
                            DisplayPfxResponseProcessingHelper displayPFXResponseProcessingHelper,
                            GobMapper gobMapper, GtrMapper gtrMapper) {
        this.displayPnrResponseProcessingHelper = displayPnrResponseProcessingHelper;
        this.cDataContentHelper = cDataContentHelper;
        this.displayPFXResponseProcessingHelper = displayPFXResponseProcessingHelper;
        this.gobMapper = gobMapper;
        this.gtrMapper = gtrMapper;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        try {
            return executeInternally(value, variables);
        } catch (Exception e) {
            logger.warn("Error in SabreCommandLLSRSMapper", e);
            return new CDataContent(value);
        }
    }

    public Object executeInternally(String value, Variables variables) {
        if (StringUtils.isEmpty(value) || UNSUPPORTED_RESPONSE_PATTERN.matcher(value.trim()).find()) {
            logger.debug("Response message is empty or unsupported");
            return new CDataContent();
        }
        // Without a stored command, the empty string matches none of the prefixes, so only
        // GobMapper and GtrMapper decide whether anything is done.
        String hostCommand = variables.get(HOST_COMMAND, String.class).orElse("");
        // PFX output is wrapped at the PFX helper's line limit; everything else is wrapped at the
        // general content limit.
        return processContent(value, variables, hostCommand)
                .map(content -> getReplacedValue(content, maxContentLength(hostCommand)))
                .orElse(new CDataContent(value));
    }

    private int maxContentLength(String hostCommand) {
        return isPfx(hostCommand) ? DisplayPfxResponseProcessingHelper.LINE_MAX_LENGTH : CDataContentHelper.CONTENT_MAX_LENGTH;
    }

    public Optional<String> processContent(String value, Variables variables, String hostCommand) {
        // PFX and the redisplay prefixes are checked before the GOB and GTR mappers, so those
        // mappers only see commands the first two tests reject.
        if (isPfx(hostCommand)) {
            return processPfxResponse(value);
        } else if (ifRedisplay(hostCommand)) {
            return processPnrResponse(value, variables);
        } else if (gobMapper.isApplicable(hostCommand)) {
            return gobMapper.deanonymizeResponse(value, variables);
        } else if(gtrMapper.isApplicable(hostCommand)){
            return gtrMapper.deanonymizeResponse(value, variables);
        } else {
            return Optional.empty();
        }
    }

    public boolean ifRedisplay(String hostCommand) {
        return hostCommand.startsWith("*A") ||
                hostCommand.startsWith("*PI") ||
                hostCommand.startsWith("*TR") ||
                hostCommand.startsWith("LD") ||
                hostCommand.startsWith("LX") ||
                hostCommand.startsWith("LM") ||
                hostCommand.startsWith("LO") ||
                hostCommand.startsWith("LI") ||
                hostCommand.startsWith("LJ");
    }

    public boolean isPfx(String hostCommand) {
        return hostCommand.startsWith("PFX");
    }

    private Optional<String> processPnrResponse(String value, Variables variables) {
        Optional<PnrData> optionalPnrData = variables.getPnr();
        // With no PNR or empty personal data there is nothing to restore, so empty is returned and
        // the caller keeps the original response.
        if (optionalPnrData.isPresent()) {
            PnrPersonalDataNew pnrPersonalData = optionalPnrData.get().getOriginalPnrPersonalData();
            if (!pnrPersonalData.isEmpty()) {
                // Lines are split on LF or CRLF before they are handed to the helper.
                return displayPnrResponseProcessingHelper.deanonymizeResponse(pnrPersonalData, value.split("\\r?\\n"));
            }
        }
        return Optional.empty();
    }

    private Optional<String> processPfxResponse(String value) {
        return displayPFXResponseProcessingHelper.deanonymize(value, true, false);
    }

    private CDataContent getReplacedValue(String content, int maxContentLength) {
        return new CDataContent(
                cDataContentHelper.wrapOverflowLines(content, maxContentLength));
    }


}
