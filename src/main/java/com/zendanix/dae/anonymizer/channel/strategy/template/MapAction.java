/*
 * Maps one template value to its replacement, according to an expression taken from the action's
 * arguments. The expression can be a variable reference, or a pnr.paxId. path read from PNR data
 * through the injected ValueGetter. It can also be the literal paxId, which keeps the value, or an
 * f"..." string whose ${...} placeholders are each resolved the same way or by a regex. An
 * optional dateFormat= or genderFormat= argument adds a Format, which is applied to resolved
 * non-null values.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.model.Gender;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class MapAction implements MapLaterCompatible {
    /**
     * Lazily matches each ${...} placeholder, capturing its content up to the first closing brace.
     */
    private static final Pattern F_STRING_PATTERN = Pattern.compile("\\$\\{(.+?)}");

    @Getter
    protected final String expression;
    protected final ValueGetter valueGetter;
    protected final Optional<Format> dataFormat;

    /**
     * args[1] holds the expression, with the shortcut expanded. With fewer than two arguments the
     * expression is empty, and later arguments may carry format options.
     */
    public MapAction(String[] args, ValueGetter valueGetter) {
        this.expression = args.length > 1 ? expandShortcut(args) : "";
        this.dataFormat = setDataFormat(args);
        this.valueGetter = valueGetter;
    }

    /**
     * Scans from index 2, and the first dateFormat= or genderFormat= option wins. The offsets 11
     * and 13 are the prefix lengths, so dateFormat=ddMMMyyyy yields the target ddMMMyyyy.
     */
    private Optional<Format> setDataFormat(String[] args) {
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("dateFormat=")) {
                return Optional.of(new Format(args[i].substring(11), dateFormat("yyyy-MM-dd")));
            } else if (args[i].startsWith("genderFormat=")) {
                return Optional.of(new Format(args[i].substring(13), genderFormat()));
            }
        }
        return Optional.empty();
    }

    /**
     * Reformats a value from fromFormat to the target pattern with English month names, then
     * upper-cases the result, so a MMM month comes out in capitals. Any parse or pattern error
     * returns the input unchanged.
     */
    public static BiFunction<String, String, String> dateFormat(String fromFormat) {
        return (value, toFormat) -> {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(toFormat, Locale.ENGLISH);
                return sdf.format(new SimpleDateFormat(fromFormat, Locale.ENGLISH).parse(value)).toUpperCase();
            } catch (Exception ignore) {
                return value;
            }
        };
    }

    /**
     * LONG, in any case, selects the gender name and any other target selects the abbreviation.
     * Values Gender.detect cannot recognise pass through.
     */
    private static BiFunction<String, String, String> genderFormat() {
        return (value, targetFormat) -> Gender.detect(value)
                .map(gender -> targetFormat.equalsIgnoreCase("LONG") ? gender.getName() : gender.getAbbreviation())
                .orElse(value);
    }

    private String expandShortcut(String[] args) {
        return expandShortcut(args[1]);
    }

    private String expandShortcut(String argument) {
        // _.PassengerInfo.salutationCode  -> pnr.paxId.PassengerInfo.salutationCode
        return argument.startsWith("_.") ? "pnr.paxId" + argument.substring(1) : argument;
    }

    @Override
    public Object execute(String value, Variables variables, SharedContextReference scr) {
        // paxId returns the incoming value untouched, with no formatting.
        if (expression.equals("paxId")) {
            return value;
        }
        return isFString(expression) ? mapFString(value, variables) : mapExpression(value, variables, expression);
    }

    /**
     * Other references read the variable of that name, with the incoming value as the default, and
     * the configured Format is then applied.
     */
    public Object mapExpression(String value, Variables variables, String reference) {
        return reference.startsWith("pnr.paxId.") ? getFromPnrAndPaxId(value, variables, reference)
                : applyModifiers(variables.getOrDefault(reference, value), value);
    }

    /**
     * Both the PNR and the pax id must be present in the variables. Otherwise the incoming value
     * is returned unformatted.
     */
    private String getFromPnrAndPaxId(String value, Variables variables, String reference) {
        return variables.getPnr()
                .map(pnrData -> variables.getPaxId().map(paxId -> map(pnrData, value, paxId, reference)).orElse(value))
                .orElse(value);
    }

    private String map(PnrData pnrData, String value, String paxId, String reference) {
        String key = extractKeyFromExpression(reference);
        String adjustedValue = valueGetter.get(pnrData, paxId, key);
        return applyModifiers(adjustedValue, value);
    }

    /**
     * Keeps the segment after the last dot, e.g. pnr.paxId.PassengerInfo.salutationCode gives
     * salutationCode. With no dot, the whole string is kept.
     */
    protected String extractKeyFromExpression(String expression) {
        return expression.substring(expression.lastIndexOf('.') + 1);
    }

    /**
     * A null resolved value falls back to defaultValue without formatting.
     */
    protected String applyModifiers(String value, String defaultValue) {
        return value == null ? defaultValue : dataFormat.map(format -> format.apply(value)).orElse(value);
    }

    static String applyDateFormatting(String value, String targetDateFormat) {
        return dateFormat("yyyy-MM-dd").apply(value, targetDateFormat);
    }

    private boolean isFString(String expression) {
        return expression.startsWith("f\"");
    }

    public Object mapFString(String value, Variables variables) {
        Matcher matcher = F_STRING_PATTERN.matcher(expression);
        // quoteReplacement keeps a $ or backslash in resolved values from being read as a group
        // reference. E.g. f"${_.PassengerInfo.firstName}!" resolves the placeholder via
        // pnr.paxId.PassengerInfo.firstName and then loses its leading f" and trailing quote.
        String result = matcher.replaceAll(mr -> Matcher.quoteReplacement(mapVariablePlaceholder(value, mr.group(1), variables)));
        return result.substring(2, result.length() - 1); // trim surrounding f" and "
    }

    public String mapVariablePlaceholder(String value, String reference, Variables variables) {
        if (reference.startsWith("r'")) { // this is the case of regex
            // Strips the r' prefix and the closing quote, then returns the first match, or the
            // whole value if there is none.
            return evaluateRegex(value, reference.substring(2, reference.length() - 1));
        }
        // A :name suffix picks an extra formatter, applied after mapExpression has already applied
        // the action's own Format. Unknown names are ignored.
        String[] parts = reference.split(":");
        String result = mapExpression(value, variables, expandShortcut(parts[0])).toString();
        if (parts.length > 1) {
            String format = parts[1];
            if (formatters.containsKey(format)) {
                return formatters.get(format).apply(result);
            }
        }
        return result;
    }

    /**
     * The only formatter name recognised after a colon.
     */
    private static final Map<String, Function<String, String>> formatters = Map.of("ddMMMyyyy", s -> applyDateFormatting(s, "ddMMMyyyy"));

    private String evaluateRegex(String value, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(value);
        return matcher.find() ? matcher.group(0) : value;
    }

    /**
     * Resolves a field key for one passenger of the PNR. A null result is replaced by the incoming
     * value in applyModifiers.
     */
    public interface ValueGetter {
        String get(PnrData pnrData, String paxId, String key);
    }

    /**
     * Immutable pairing of a target format with the function that applies it.
     */
    @lombok.Value
    private static class Format implements Function<String, String> {
        String targetFormat;
        BiFunction<String, String, String> formatter;

        @Override
        public String apply(String value) {
            return formatter.apply(value, targetFormat);
        }
    }
}
