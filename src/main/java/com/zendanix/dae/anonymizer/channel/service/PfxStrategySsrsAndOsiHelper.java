/*
 * Restores clear values inside SSR and OSI lines of a message: each public method pairs one regex
 * with one personal-data field and hands both to a shared routine. That routine finds every match,
 * takes the anonymized token from the field's named group, looks it up among the SSRs of the
 * passenger record already stored on the processing context, and rewrites the line. Without a
 * stored record, or without an SSR whose name and anonymized value both match, the line stays as
 * it was.
 */
package com.zendanix.dae.anonymizer.channel.service;

import com.zendanix.dae.anonymizer.mapper.DataHolder;
import com.zendanix.dae.anonymizer.mapper.pds.PnrPersonalDataNew;
import com.zendanix.dae.anonymizer.mapper.pds.Ssr;
import com.zendanix.dae.anonymizer.mapper.pds.field.PersonDataField;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PfxStrategySsrsAndOsiHelper {
    /**
     * Rewritten lines are cut to this many characters, so a clear value longer than its token
     * cannot push a line past 77; a 90-character result keeps only its first 77.
     */
    private static final int PNR_LINE_SIZE = 77;
    /**
     * Each pattern captures the text before the value as linePrefix and the value in a group named
     * after the field's value, which the shared routine reads back by that same name.
     */
    private static final Pattern SSR_UMNR_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+UMNR[\\s\\w]+)/(?<%s>\\w+)", PersonDataField.SSR_UMNR.getValue()));
    /**
     * The CTCE groups use .* and so take the rest of the line, trailing spaces included; the dot
     * does not cross a newline.
     */
    private static final Pattern SSR_CTCE_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+CTCE[\\s\\w]+)/(?<%s>.*)", PersonDataField.SSR_CTCE.getValue()));
    private static final Pattern SSR_CTCM_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+CTCM[\\s\\w]+)/(?<%s>\\w+)", PersonDataField.SSR_CTCM.getValue()));
    /**
     * The optional " NN1" suffix is part of the match, so it is kept in the rewritten line.
     */
    private static final Pattern SSR_OTHS_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+OTHS[\\s\\w]+/SU RESIDENCE\\s+)(?<%s>\\w+)( NN1)?", PersonDataField.SSR_OTHS_RESIDENCE.getValue()));
    private static final Pattern OSI_SMS_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+[SU]*\\s+SMSINFO)\\s+(?<%s>\\w+)", PersonDataField.OSI_SMS.getValue()));
    private static final Pattern OSI_CTCE_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+CTCE)\\s+(?<%s>.*)", PersonDataField.OSI_CTCE.getValue()));
    private static final Pattern OSI_CTCM_PATTERN = Pattern.compile(String.format("(?<linePrefix>\\s+CTCM)\\s+(?<%s>\\w+)", PersonDataField.OSI_CTCM.getValue()));


    public void deanonymizeUmnrSsr(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, SSR_UMNR_PATTERN, PersonDataField.SSR_UMNR);
    }

    public void deanonymizeOthsSsr(PfxProcessingContext processingContext) {
       deanonymizePassengerSsrAndOsi(processingContext, SSR_OTHS_PATTERN, PersonDataField.SSR_OTHS_RESIDENCE);
    }

    public void deanonymizeCtceSsr(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, SSR_CTCE_PATTERN, PersonDataField.SSR_CTCE);
    }

    public void deanonymizeCtcmSsr(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, SSR_CTCM_PATTERN, PersonDataField.SSR_CTCM);
    }

    public void deanonymizeSmsOsi(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, OSI_SMS_PATTERN, PersonDataField.OSI_SMS);
    }

    public void deanonymizeCtceOsi(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, OSI_CTCE_PATTERN, PersonDataField.OSI_CTCE);
    }

    public void deanonymizeCtcmOsi(PfxProcessingContext processingContext) {
        deanonymizePassengerSsrAndOsi(processingContext, OSI_CTCM_PATTERN, PersonDataField.OSI_CTCM);
    }

    private void deanonymizePassengerSsrAndOsi(PfxProcessingContext processingContext, Pattern pattern, PersonDataField field) {
        Matcher responseMatcher = pattern.matcher(processingContext.getMessage());
        StringBuilder result = new StringBuilder();

        while (responseMatcher.find()) {
            Optional<PnrPersonalDataNew> passengerData = processingContext.getPnrPassengerData();
            String matchedLine = responseMatcher.group();
            // Stripping removes whitespace the wider groups capture, so the token can equal the
            // stored anonymized value exactly.
            String anonymizedSsr = responseMatcher.group(field.getValue()).strip();
            // An SSR qualifies only with a name equal to the field value, non-empty data and an
            // equal anonymized value; when several qualify, the first in list order wins.
            Optional<String> deanonymizedSsrValue = passengerData
                    .flatMap(passenger -> passenger.getSsrs().stream()
                            .filter(ssr -> ssr.getSsrName().equals(field.getValue()))
                            .filter(ssr -> ssr.getSsrData().isNotEmpty())
                            .filter(ssr -> ssr.getSsrData().getDataAnonymized().equals(anonymizedSsr))
                            .findFirst()
                            .map(Ssr::getSsrData)
                            .map(DataHolder::getData));

            if (deanonymizedSsrValue.isPresent()) {
                String deanonymizedLine = matchedLine.replace(anonymizedSsr, deanonymizedSsrValue.get());
                responseMatcher.appendReplacement(result, Matcher.quoteReplacement(StringUtils.truncate(deanonymizedLine, PNR_LINE_SIZE)));
            }
        }

        responseMatcher.appendTail(result);
        processingContext.setMessage(result.toString());
    }

}
