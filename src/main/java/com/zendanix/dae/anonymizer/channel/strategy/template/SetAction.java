/*
 * Stores the current value in the variables under the name given as the second argument,
 * optionally anonymizing it or normalizing passenger ids first. With anonymize=true only
 * phonenumber and email are supported: the anonymized value is returned and stored together with
 * the original in a GenericDataHolder. Otherwise the value itself is returned. For paxid the
 * stored copy may be rewritten to a canonical NN.NN form, and an action of delete also sets
 * isDeleteDoc to true.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.pds.GenericDataHolder;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SetAction implements Action {

    private final String variableName;
    private final boolean shouldAnonymize;
    private final boolean convertToCanonicalFormat;

    /**
     * Either one digit with an optional letter-underscore prefix and an optional .digit, or two
     * digits with an optional .two digits; mixed forms such as 1.23 match neither.
     */
    private static final Pattern PAXID_PATTERN = Pattern.compile("(?:[A-Z]_)?(\\d)(?:\\.(\\d))?|(\\d\\d)(?:\\.(\\d\\d))?");

    public SetAction(String[] args) {
        // args[1] is the variable name, so fewer than two arguments are rejected.
        if (args.length < 2) {
            throw new IllegalArgumentException();
        }
        this.variableName = args[1];
        this.shouldAnonymize = Arrays.asList(args).contains("anonymize=true");
        this.convertToCanonicalFormat = Arrays.asList(args).contains("convertToCanonicalFormat=true");
    }


    public Object execute(String value, Variables variables, SharedContextReference scr) {
        String result = value;
        if (shouldAnonymize) {
            String anonymizedValue = getAnonymizedValue(value, scr);

            variables.put(variableName, new GenericDataHolder(value, anonymizedValue));
            return anonymizedValue;
        }

        if (variableName.equalsIgnoreCase("paxid")){
            // Only the stored copy is normalized; result still holds the original value, and that
            // is what is returned.
            value = getPaxIdValue(value);
        }else if (variableName.equalsIgnoreCase("action") && result.equalsIgnoreCase("delete")){
            variables.put("isDeleteDoc", true);
        }

        variables.put(variableName, value);
        return result;
    }

    public String getAnonymizedValue(String value, SharedContextReference scr){
        TextAnonymizer anonymizer = scr.get().getTextAnonymizer();
        if (variableName.equalsIgnoreCase("phonenumber")) {
            return anonymizer.anonymizePhone(value,"01");
        }else if (variableName.equalsIgnoreCase("email")) {
            return anonymizer.anonymizeEmail(value, 1);
        }else {
            // Any other variable name with anonymize=true fails here, at execution time, not at
            // construction.
            throw new UnsupportedOperationException();
        }
    }

    private String getPaxIdValue(String value){
        if(convertToCanonicalFormat){
            return convertToCanonicalFormat(value);
        }else{
            return value;
        }
    }


    static String convertToCanonicalFormat(String value) {
        Matcher matcher = PAXID_PATTERN.matcher(value);
        // Examples: 1 gives 01.01, A_2.3 gives 02.03 and 12.34 stays 12.34; input that does not
        // match the whole pattern is returned unchanged.
        if (matcher.matches()) {
            if (matcher.group(1) != null)
                return getPaxIdInCanonicalFormat(matcher.group(1), matcher.group(2), matcher.groupCount());
            if (matcher.group(3) != null)
                return getPaxIdInCanonicalFormat(matcher.group(3), matcher.group(4), matcher.groupCount());
        }
        return value;
    }

    static String getPaxIdInCanonicalFormat(String paxNumber, String legNumber, int groupCount) {
        String paxId = convertToRequiredFormat(paxNumber);
        // groupCount is always 4 for this pattern, so the leg falls back to 01 only when no leg
        // was captured.
        String legId = groupCount == 4 && (legNumber != null) ? convertToRequiredFormat(legNumber) : "01";
        return String.format("%s.%s", paxId, legId);
    }

    static String convertToRequiredFormat(String str) {
        return str.length() == 1 ? StringUtils.leftPad(str, 2, '0') : str;
    }
}
