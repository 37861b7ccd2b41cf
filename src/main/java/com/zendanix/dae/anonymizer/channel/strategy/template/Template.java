/*
 * Holds the actions parsed from one template, keyed by dotted element path, and picks the action
 * to apply to each path a message processor visits. Normally a path, possibly with a
 * payload-version suffix, maps to its action, and DEFAULT_ACTION passes the value through
 * unchanged. When a path's "_element" child has a MapLaterAction, optionallyEnterMapLaterMode
 * queues a MapLaterData and starts a first pass in which values are stored rather than mapped.
 * After startSecondPass, getAction returns second-pass actions for paths inside the queued scopes,
 * consuming the scopes in order. Paths that were added but never found by lookup are logged by
 * reportMissedPaths.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.mapper.xml.CDataContent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode
@ToString
public class Template {

    private static final Logger logger = LoggerFactory.getLogger (Template.class);

    static final String PAYLOAD_VERSION = "payloadVersion";
    @Getter
    private final AnonymizationStrategy anonymizationStrategy;

    /**
     * Both defaults are compared by identity in notNoop, so only these exact instances count as
     * no-op; another lambda with the same behaviour is treated as a real action.
     */
    public static final Action DEFAULT_ACTION     = (value, variables, scr) -> value;
    public static final Action DEFAULT_CDATA_ACTION = (value, variables, scr) -> new CDataContent(value);

    public static boolean notNoop(Action action) {
        return action != DEFAULT_ACTION && action != DEFAULT_CDATA_ACTION;
    }

    /**
     * Each path added by addAction is put in missedPaths too; getActionOrDefault removes it when
     * it finds the path, while the plain lookup in getAction does not.
     */
    private final Map<String, Action> actionsByPath = new LinkedHashMap<>();
    private final Set<String> missedPaths = new HashSet<>();
    /**
     * Scopes queued in the order they were entered: the first pass reads the last item, the second
     * pass consumes from the head.
     */
    private final List<MapLaterData> mapLaterDataItems = new LinkedList<>();

    boolean isInFirstPass = false;
    @Getter
    private boolean isInSecondPass = false;

    private String preprocessorClassName;

    public void setPreprocessorClass(String preprocessorClassName) {
        this.preprocessorClassName = preprocessorClassName;
    }

    public TemplatePreprocessor createPreprocessor() {
        return hasPreprocessor() ? TemplatePreprocessor.create(preprocessorClassName) : null;
    }

    public boolean hasPreprocessor() {
        return preprocessorClassName != null;
    }

    public boolean isEmpty() {
        return actionsByPath.isEmpty();
    }

    interface MapLaterDataCreator {
        MapLaterData create(String path, MapLaterAction action, SharedContextReference scr);
    }

    private final MapLaterDataCreator mapLaterDataCreator;

    Template(AnonymizationStrategy anonymizationStrategy, MapLaterDataCreator mapLaterDataCreator) {
        this.anonymizationStrategy = anonymizationStrategy;
        this.mapLaterDataCreator   = mapLaterDataCreator;
    }

    /**
     * Copies only the configuration, so the copy starts outside both passes with no queued
     * map-later data and can be used for a new message.
     */
    public Template(Template template) {
        this.anonymizationStrategy = template.anonymizationStrategy;
        this.actionsByPath.putAll(template.actionsByPath);
        this.missedPaths.addAll(template.missedPaths);
        this.mapLaterDataCreator = template.mapLaterDataCreator;
        this.preprocessorClassName = template.preprocessorClassName;
    }

    public Action getAction(String path, Variables variables) {
        path = getPathOptionallyAdjustedWithVersion(path, variables);

        // The second-pass check comes first, so once startSecondPass has run, first-pass handling
        // no longer applies.
        if (isInSecondPass) return getActionForSecondPass(path);
        if (isInFirstPass) return getActionForMapLaterMode(path, variables);

        return actionsByPath.getOrDefault(path, DEFAULT_ACTION);
    }

    // Prefers a version-specific action registered as "<path>%<payloadVersion>" when one exists.
    public String getPathOptionallyAdjustedWithVersion(String path, Variables variables) {
        // Example: with payloadVersion "2" and path "A.B", the action at "A.B%2" is used if one
        // was added, otherwise the action at "A.B".
        return variables.get(PAYLOAD_VERSION, String.class).map(payloadVersion -> {
            var pathWithVersion = String.format("%s%%%s", path, payloadVersion);
            return actionsByPath.containsKey(pathWithVersion) ? pathWithVersion : path;
        }).orElse(path);
    }

    private Action getActionForMapLaterMode(String path, Variables variables) {
        // Only the most recently entered scope is consulted.
        MapLaterData mapLaterData = mapLaterDataItems.get(mapLaterDataItems.size() - 1);

        // Lexicographic comparison: paths nested under the scope path sort after it, so a path at
        // or before it ends the first pass.
        if (path.compareTo(mapLaterData.getPath()) > 0)
            return getActionForMapLaterMode(path, mapLaterData);

        // The path that ends the scope gets the pass-through action, after the scope's local
        // variables are prepared.
        exitMapLaterMode(mapLaterData, variables);
        return DEFAULT_ACTION;
    }

    private void exitMapLaterMode(MapLaterData mapLaterData, Variables variables) {
        isInFirstPass = false;
        mapLaterData.prepareLocalVariables(variables);
    }

    /**
     * Checks run in this order and the first match wins: MapAction values are stored under its
     * expression, BarcodeMapper values are wrapped as CDATA, MapLaterCompatible values pass
     * through for the second pass, and any other action, including MapLaterCompatibleDual, is
     * returned unchanged.
     */
    private Action getActionForMapLaterMode(String path, MapLaterData mapLaterData) {
        Action action = getActionOrDefault(path);

        if (action instanceof MapAction mapAction) {
            String expression = mapAction.getExpression();
            return mapLaterData.getActionForStoringValue(expression);
        }

        if (action instanceof BarcodeMapper) {
            return DEFAULT_CDATA_ACTION;
        }

        if (action instanceof MapLaterCompatible) {
            return DEFAULT_ACTION;
        }

        if (action instanceof MapLaterCompatibleDual) {
            return action;
        }

        return action;
    }

    private Action getActionOrDefault(String path) {
        if (actionsByPath.containsKey(path)) {
            missedPaths.remove(path);
            return actionsByPath.get(path);
        } else
            return DEFAULT_ACTION;
    }

    private Action getActionForSecondPass(String path) {
        if (!mapLaterDataItems.isEmpty()) {
            // Only the head scope is considered; reaching its own path removes it so the next
            // queued scope is used for later paths.
            MapLaterData mapLaterData = mapLaterDataItems.get(0);

            if (mapLaterData.isInScope(path))
                return mapOriginalActionToSecondPassAction(path, mapLaterData);

            if (path.equals(mapLaterData.getPath()))
                mapLaterDataItems.remove(0);
        }

        return DEFAULT_ACTION;
    }

    /**
     * Only MapLaterCompatible and MapLaterCompatibleDual actions get second-pass actions; every
     * other action was already returned as-is in the first pass, so here the value passes through.
     */
    private Action mapOriginalActionToSecondPassAction(String path, MapLaterData mapLaterData) {
        Action action = getActionOrDefault(path);

        if (action instanceof MapLaterCompatible) {
            return mapLaterData.getActionForSecondPass(action);
        }

        if (action instanceof MapLaterCompatibleDual) {
            return mapLaterData.getActionForSecondPass(action);
        }

        return DEFAULT_ACTION;
    }

    /**
     * Adding the same path again replaces its action.
     */
    public void addAction(String path, Action action) {
        missedPaths.add(path);
        actionsByPath.put(path, action);
    }

    /**
     * Does nothing during the second pass; during the first pass it only rejects a nested
     * map-later scope.
     */
    public void optionallyEnterMapLaterMode(String path, SharedContextReference scr) {
        if (!isInFirstPass && !isInSecondPass) {
            enterIntoMapLaterMode(path, scr);
        } else if (isInFirstPass)
            checkForAttemptToReEnterIntoMapLaterMode(path);
    }

    private void checkForAttemptToReEnterIntoMapLaterMode(String path) {
        Action action = getActionOrDefault(getPathForUnderscoreElement(path));

        if (action instanceof MapLaterAction) {
            throw new IllegalStateException("Enclosed scopes for map-later action are not allowed");
        }
    }

    // Map-later actions are registered on the "_element" child of the scoped element.
    private String getPathForUnderscoreElement(String path) {
        // Example: "A.B" becomes "A.B._element"; the root path "" becomes "_element".
        return path.length() > 0 ? path + "._element" : "_element";
    }

    private void enterIntoMapLaterMode(String path, SharedContextReference scr) {
        Action action = getActionOrDefault(getPathForUnderscoreElement(path));

        if (action instanceof MapLaterAction) {
            isInFirstPass = true;

            // Queues the scope with the creator supplied at construction, which fixes the
            // anonymization strategy of the MapLaterData.
            mapLaterDataItems.add(mapLaterDataCreator.create(path, (MapLaterAction) action, scr));
        }
    }

    public boolean requiresSecondPass() {
        return !mapLaterDataItems.isEmpty();
    }

    public void startSecondPass() {
        // Without queued scopes the template stays in normal mode; once set, the second-pass flag
        // is never cleared by this class.
        if (requiresSecondPass())
            isInSecondPass = true;
    }

    public void reportMissedPaths() {
        if (!missedPaths.isEmpty()) {
            logger.warn("Found missed paths:");
            missedPaths.forEach(logger::warn);
        }
    }
}
