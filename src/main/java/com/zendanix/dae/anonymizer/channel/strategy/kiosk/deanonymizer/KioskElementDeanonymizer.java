/*
 * Runs each configured element in list order over the whole content, with each one working on the
 * previous element's result. Elements whose isHack() is true rewrite the text through processHack
 * without the personal data. The others supply a pattern and a DeanonymizeStrategy constant that
 * restores each matched value.
 */
package com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;
import com.zendanix.dae.anonymizer.channel.strategy.kiosk.deanonymizer.elements.IElement;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class KioskElementDeanonymizer {

    /**
     * Order matters because later elements see the replacements made by earlier ones.
     */
    private final List<IElement> elementMappers;

    public String map(final String content, final PnrPersonalDataNew pnrPersonalData, final ProcessingContext pctx) {
        String result = content;
        for (IElement element : elementMappers) {
            if (element.isHack()) {
                result = element.processHack(result);
            } else {
                result = map(result, pnrPersonalData, element.getPattern(), element.getDeanonymizer(), pctx);
            }
        }
        return result;
    }

    // The pattern must define the named groups "prefix", "data" and "suffix"
    private String map(String content, final PnrPersonalDataNew pnrPersonalData, final Pattern pattern, final DeanonymizeStrategy deanonymizer, final ProcessingContext pctx) {
        Matcher matcher = pattern.matcher(content);
        // The matcher keeps scanning the text as it was before this loop, while each replace
        // changes every copy of prefix + data + suffix in content; a repeated value is therefore
        // replaced at its first match, and its later matches have nothing left to replace.
        while (matcher.find()) {
            String prefix = matcher.group("prefix");
            String suffix = matcher.group("suffix");
            String anonymizedData = matcher.group("data");
            String deAnonymizedData = deanonymizer.getDeAnonymizeData(pnrPersonalData, anonymizedData, pctx);
            String from = prefix + anonymizedData + suffix;
            String to = prefix + deAnonymizedData + suffix;
            log.debug("|chid:{}|rid:{}|message:Deanonymize from '{}' to '{}'", pctx.getChannelUuid(), pctx.getRequestId(), from, to);
            content = content.replace(from, to);
        }
        return content;
    }
}
