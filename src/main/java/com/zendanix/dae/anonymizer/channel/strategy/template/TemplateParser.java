/*
 * Streams a YAML template through Jackson tokens, keeping the current key path on a stack, and
 * turns each scalar value into an action added at the dotted path. The most recent
 * ResponseTemplate or RequestTemplate key decides which of the two templates receives actions,
 * with the response template used until one appears; an optional name in parentheses on that key
 * sets the template's preprocessor class. The requiresPop flag records that the last field held a
 * scalar, so the next sibling or the end of the enclosing object removes it from the stack.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;

import java.util.Stack;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.springframework.core.io.Resource;

class TemplateParser {

    /**
     * Splits on spaces but keeps an f"..." token whole: map f"a b" x gives map, f"a b" and x.
     */
    private static final Pattern ARGS_PATTERN = Pattern.compile("f\"[^\"]+\"|[^ ]+");

    static final Template.MapLaterDataCreator MAP_LATER_DATA_CREATOR_FOR_ANONYMIZER =
            (path, action, scr) -> new MapLaterData(path, action, AnonymizationStrategy.ANONYMIZER, scr);

    static final Template.MapLaterDataCreator MAP_LATER_DATA_CREATOR_FOR_DEANONYMIZER =
            (path, action, scr) -> new MapLaterData(path, action, AnonymizationStrategy.DEANONYMIZER, scr);

    @Getter
    private final Template requestTemplate = new Template(AnonymizationStrategy.ANONYMIZER, MAP_LATER_DATA_CREATOR_FOR_ANONYMIZER);
    @Getter
    private final Template responseTemplate = new Template(AnonymizationStrategy.DEANONYMIZER, MAP_LATER_DATA_CREATOR_FOR_DEANONYMIZER);

    private boolean requiresPop = false;
    private final Stack<String> path = new Stack<>();
    private Template currentTemplate = responseTemplate;

    public TemplateParser(Resource resource, Actions actions) throws Exception {
        parse(resource, actions);
    }

    private void parse(Resource resource, Actions actions) throws Exception {
        YAMLFactory yamlFactory = new YAMLFactory();
        try (YAMLParser yamlParser = yamlFactory.createParser(resource.getInputStream())) {
            JsonToken jsonToken = yamlParser.nextToken();

            while (jsonToken != null) {
                switch (jsonToken) {
                    // A field whose value is an object stays on the stack while its children are
                    // read.
                    case START_OBJECT -> requiresPop = false;
                    // Array items are handled at the enclosing field's path.
                    case START_ARRAY, END_ARRAY -> {}
                    case END_OBJECT -> processEndOfObject();
                    case FIELD_NAME -> processFieldName(yamlParser.getText());
                    default -> processValue(actions, yamlParser.getText());
                }

                jsonToken = yamlParser.nextToken();
            }
        }
    }

    private void processFieldName(String fieldName) {
        // The selector keys are never pushed onto the path; "ResponseTemplate(Foo)" also sets the
        // preprocessor to "Foo", while a bare "ResponseTemplate" only switches the target.
        if (fieldName.startsWith("ResponseTemplate")) {
            currentTemplate = responseTemplate;

            Pattern pattern = Pattern.compile("^ResponseTemplate\\(([^)]+)\\)$");
            Matcher matcher = pattern.matcher(fieldName);

            if (matcher.matches()) {
                responseTemplate.setPreprocessorClass(matcher.group(1).strip());
            }
        } else if (fieldName.startsWith("RequestTemplate")) {
            currentTemplate = requestTemplate;

            Pattern pattern = Pattern.compile("^RequestTemplate\\(([^)]+)\\)$");
            Matcher matcher = pattern.matcher(fieldName);

            if (matcher.matches()) {
                requestTemplate.setPreprocessorClass(matcher.group(1).strip());
            }
        } else {
            // A previous scalar value left its field name on the stack; replace it with the new sibling.
            if (requiresPop && !path.isEmpty())
                path.pop();

            path.push(fieldName);
        }
    }

    /**
     * Pops the pending scalar field, then the field that owns this object. Example: for A: {B: x}
     * the stack goes [A], [A, B], action at "A.B", then both are popped; the empty-stack guards
     * cover the selector objects, whose keys were never pushed.
     */
    private void processEndOfObject() {
        if (requiresPop && !path.isEmpty()) {
            path.pop();
        }
        if (!path.isEmpty()) {
            path.pop();
        }

        requiresPop = false;
    }

    private void processValue(Actions actions, String text) {
        String[] args = splitArguments(text);

        // Action names are matched in lower case; an unknown name adds no action, but the field is
        // still marked for popping.
        String actionName = args[0].toLowerCase();
        actions.getActionTemplate(actionName)
                .ifPresent(template -> createAction(args, template));

        requiresPop = true;
    }

    static String[] splitArguments(String text) {
        return ARGS_PATTERN.matcher(text).results().map(MatchResult::group).toArray(String[]::new);
    }

    private void createAction(String[] args, Actions.Template template) {
        // Example: the path A.B.Id#Attribute becomes A.B.Id and then A.B#Id.
        String fullPath = String.join(".", path);
        // Attribute paths use '#' instead of '.' before the attribute name.
        if (fullPath.endsWith("#Attribute")) {
            fullPath = fullPath.replace("#Attribute", "");
            int dotIndex = fullPath.lastIndexOf('.');
            fullPath = new StringBuilder(fullPath).replace(dotIndex, dotIndex + 1, "#").toString();
        }
        try {
            currentTemplate.addAction(fullPath, template.create(args, currentTemplate.getAnonymizationStrategy()));
        } catch (Exception e) {
            // Wraps any exception from building the action so parsing stops at the first bad
            // entry.
            throw new RuntimeException(e);
        }
    }
}
