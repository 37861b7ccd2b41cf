/*
 * Rewrites one JSON document in a single streaming pass: a Jackson parser reads the input and a
 * pretty-printing generator writes a copy in which each scalar may be swapped for what the
 * Template's action returns for its dot-separated path. processObject and processArray recurse
 * into each other and share the path stack. All the work runs inside the constructor, so getResult
 * is ready once construction returns.
 */
package com.zendanix.dae.anonymizer.channel.strategy.rest;

import static com.fasterxml.jackson.core.JsonToken.END_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_FALSE;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;
import static com.fasterxml.jackson.core.JsonToken.VALUE_TRUE;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.template.Action;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Stack;

public class Pass {
    private final Template template;
    private final Variables variables;
    private final SharedContextReference sharedContextReference;

    /**
     * Field names from the root down to the current value. Array elements push no segment, so all
     * items share their field's path: in {"a":[{"b":1}]} the value 1 is looked up as "a.b".
     */
    private final Stack<String> path = new Stack<>();

    private final JsonParser jp;
    private final StringWriter result;
    private final JsonGenerator jg;

    /**
     * A top-level array or scalar is rejected with IOException, and any parse, write or action
     * failure also propagates out of here.
     */
    public Pass(String content, Template template, Variables variables, SharedContextReference scr) throws IOException {
        this.template = template;
        this.variables = variables;
        this.sharedContextReference = scr;
        JsonFactory jsonFactory = new JsonFactory();
        result = new StringWriter();
        jp = jsonFactory.createParser(content);
        jg = jsonFactory.createGenerator(result);
        jg.useDefaultPrettyPrinter();
        if (jp.nextToken() != START_OBJECT) {
            throw new IOException("Expected data to start with an Object");
        }
        processObject();
        // Closing flushes the generator into result, so the text is complete only after this line.
        jg.close();
    }

    String getResult() {
        return result.toString();
    }

    /**
     * Entered with the parser on START_OBJECT and returns with it on the matching END_OBJECT,
     * which processArray then steps past.
     */
    private void processObject() throws IOException {
        jg.writeStartObject();
        // Taken before the loop, so it is the object's own path (empty for the root) and the same
        // string is used again on exit.
        String objectPath = getFullPath();
        template.optionallyEnterMapLaterMode(objectPath,
                sharedContextReference);
        // Each field takes two iterations. First comes the FIELD_NAME token, whose id is below
        // VALUE_STRING, so nothing is written. Then comes the value token, for which
        // getCurrentName still returns the same name.
        while (jp.nextToken() != END_OBJECT && !jp.isClosed()) {
            String name = jp.getCurrentName();
            path.push(name);
            JsonToken jsonToken = jp.currentToken();
            if (jsonToken == START_OBJECT) {
                jg.writeFieldName(name);
                processObject();
            } else if (jsonToken == START_ARRAY) {
                jg.writeFieldName(name);
                processArray();
            } else if (jsonToken.id() >= VALUE_STRING.id()) {
                jg.writeFieldName(name);
                processValue(jsonToken);
            }
            path.pop();
        }
        triggerExitFromOptionallyEnteredMapLaterMode(objectPath);
        jg.writeEndObject();
    }

    private void triggerExitFromOptionallyEnteredMapLaterMode(String objectPath) {
        // this is only there to make the action delayed until we're leaving the map element
        template.getAction(objectPath, variables);
    }

    /**
     * The action is chosen by the value's full path. A non-noop action's result becomes the
     * replacement and must be a String, since writeValue casts it.
     */
    private void processValue(JsonToken jsonToken) throws IOException {
        Action action = template.getAction(getFullPath(), variables);
        String value = getValue(jsonToken);
        if (Template.notNoop(action)) {
            Object replacement = action.execute(value, variables, sharedContextReference);
            writeValue(jsonToken, replacement);
        } else {
            writeValue(jsonToken, value);
        }
    }

    private String getFullPath() {
        return String.join(".", path);
    }

    private void processArray() throws IOException {
        jg.writeStartArray();
        jp.nextToken();
        // Every branch must advance the parser or this loop never ends, and it exits with the
        // parser on this array's END_ARRAY.
        while (jp.getCurrentToken() != END_ARRAY) {
            if (jp.getCurrentToken() == START_OBJECT) {
                processObject();
            } else if (jp.getCurrentToken().id() >= VALUE_STRING.id()) {
                processValue(jp.getCurrentToken());
                jp.nextToken();
            } else if (jp.getCurrentToken() == START_ARRAY) {
                processArray();
                // step past the nested array's end so it doesn't end this array too
                jp.nextToken();
            } else { // steps past the end of an object element
                jp.nextToken();
            }
        }
        jg.writeEndArray();
    }

    /**
     * As input we are getting JsonToken extracted from json BUT we always have string containing value.
     * When we want to write value we need to take into account types of values.
     *
     * @param jsonToken type of value.
     * @param replacement string containing value.
     * @throws IOException signals that an I/O exception of some sort has occurred.
     */
    private void writeValue(JsonToken jsonToken, Object replacement) throws IOException {
        // The input token's type is kept, so a number field needs numeric text: "42" is written as
        // 42, while "x" throws NumberFormatException. A boolean becomes false for anything but
        // "true" in any case.
        if (jsonToken == VALUE_NUMBER_INT) {
            jg.writeNumber(new BigInteger((String) replacement));
        } else if (jsonToken == VALUE_FALSE || jsonToken == VALUE_TRUE) {
            jg.writeBoolean(Boolean.parseBoolean((String) replacement));
        } else if (jsonToken == JsonToken.VALUE_NUMBER_FLOAT) {
            jg.writeNumber(new BigDecimal((String) replacement));
        } else {
            jg.writeString((String) replacement);
        }
    }

    private String getValue(JsonToken jsonToken) throws IOException {
        // Integers go through BigInteger so values beyond long range keep every digit; other
        // scalars use their text form, for example true yields "true".
        return jsonToken == VALUE_NUMBER_INT ? jp.getBigIntegerValue().toString() : jp.getValueAsString();
    }
}
