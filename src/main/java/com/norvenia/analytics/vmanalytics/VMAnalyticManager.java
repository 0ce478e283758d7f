/*
 * Routes named analytics events to registered providers according to a JSON config. parseConfig
 * fills three maps: param groups in routes, per-provider user, common and event_common param lists
 * in providerConfigs, and per-event routes keyed by provider in events. sendEvent looks the event
 * up, and for each provider in providers that has a route it resolves "#key" values from the
 * event's params or else from the shared properties. It then hands that provider a VMEvent.
 * Properties are set, removed and read under a lock on their map.
 */
package com.norvenia.analytics.vmanalytics;

import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class VMAnalyticManager {
    public static String defaultName;
    /**
     * Raw map read in sendEvent: keys are provider names matched against the route and provider
     * config keys, and values are cast to IVMAnalyticProvider, so a value of any other type fails
     * at the cast.
     */
    public final HashMap providers;
    /**
     * Fallback values for "#key" references when the event params lack the key; every access locks
     * on this map.
     */
    public final HashMap<String, Object> properties;
    /**
     * Param groups by name, filled by parseConfig and looked up through "&name" references in
     * expandRoutes.
     */
    public final HashMap<String, Route> routes;
    public final HashMap<String, Provider> providerConfigs;
    public final HashMap<String, EventDescription> events;
    /**
     * sendEvent casts this to AnalyticsWrapper to refresh device info, so it must be one, or every
     * send of a known event throws ClassCastException.
     */
    public final IInitializeResolver resolver;

    public VMAnalyticManager(IInitializeResolver resolver) {
        this.providers = new HashMap();
        this.properties = new HashMap<>();
        this.routes = new HashMap<>();
        this.providerConfigs = new HashMap<>();
        this.events = new HashMap<>();
        this.resolver = resolver;
    }

    /**
     * Replaces every "&group" value with the params of that param group,
     * repeating until no such reference is left.
     */
    public final void expandRoutes(List<Param> params) {
        boolean flag;
        do {
            flag = false;
            // The iterator is abandoned after each replacement because addAll changes the list,
            // and iterating further would throw ConcurrentModificationException; the scan restarts
            // from the beginning until a pass finds no "&" value.
            Iterator<Param> iterator = params.iterator();
            while (iterator.hasNext()) {
                Param param = iterator.next();
                if (param == null) continue;
                final String value = param.value;
                if (TextUtils.isEmpty(value)) continue;
                if (value.charAt(0) != '&') continue;
                // The reference entry's own key is dropped. For example, [a="#x", b="&g"] with
                // group g = [c="#y"] becomes [a="#x", c="#y"]; a reference to an unknown group, or
                // a bare "&", is just removed.
                iterator.remove();
                if (value.length() >= 2) {
                    final String substring = value.substring(1);
                    Route route = this.routes.get(substring);
                    if (route != null && route.params != null) {
                        params.addAll(route.params);
                    }
                }
                flag = true;
                break;
            }
        } while (flag);
    }

    public final void removeProperty(String key) {
        synchronized (this.properties) {
            this.properties.remove(key);
        }
    }

    public final void logEvent(String name, EventParams eventParams, boolean debugMode) {
        sendEvent(name, eventParams, debugMode);
    }

    public final void sendEvent(String name, EventParams eventParams, boolean debugMode) {
        eventParams.appendTo(new StringBuilder(eventParams.params.size() * 20 + 60).append("trying to send event ")
                .append(name).append(" with given params: "));
        // Events must be declared in the config. An unknown name is logged and dropped, except
        // names starting with web_event_, which fall back to the description stored under
        // web_event_ itself.
        EventDescription eventDescription = this.events.get(name);
        if (eventDescription == null) {
            if (!TextUtils.isEmpty(name) && name.startsWith("web_event_")) {
                // web events without an own description share the generic one
                eventDescription = events.get("web_event_");
                if (eventDescription == null) {
                    CommonHelpers.logError("event ", name, " doesn't exist in config", "VMAnalyticManager");
                    return;
                }
            } else {
                CommonHelpers.logError("event ", name, " doesn't exist in config", "VMAnalyticManager");
                return;
            }
        }
        ((AnalyticsWrapper) resolver).refreshDeviceInfo();
        // A provider receives the event only if it is registered in providers and the event's
        // description has a route for it; the route's title, when non-empty, replaces the event
        // name.
        for (Map.Entry providerEntry : (Set<Map.Entry>) this.providers.entrySet()) {
            String providerKey = (String) providerEntry.getKey();
            final Route route = eventDescription.routes.get(providerKey);
            if (route == null) continue;
            String eventName;
            if (!TextUtils.isEmpty(route.title)) {
                eventName = route.title;
            } else {
                eventName = name;
            }
            // only "#key" values are sent: taken from the event params, else from the properties
            ArrayList<Param> eventParamList = new ArrayList<>();
            if (route.params != null) {
                for (Param param : route.params) {
                    // For example, route param screen = "#scr" with event param scr = "home" sends
                    // screen = "home". If scr is missing but property scr = 5 exists, it sends
                    // "5"; if neither exists, the param is left out.
                    if (param.value.length() <= 0 || param.value.charAt(0) != '#') continue;
                    String key = param.value.substring(1);
                    String value = eventParams.params.get(key);
                    if (value == null) {
                        Object property;
                        synchronized (this.properties) {
                            property = this.properties.get(key);
                        }
                        if (property == null) continue;
                        value = property.toString();
                    }
                    eventParamList.add(new Param(param.key, value));
                }
            }
            // Provider common values go into a separate list that becomes the VMEvent's
            // extraParams; a provider without a config entry gets an empty list here.
            Provider provider = this.providerConfigs.get(providerKey);
            List<Param> commonParams = provider == null ? null : provider.commonParams;
            ArrayList<Param> commonParamList = new ArrayList<>();
            if (commonParams != null) {
                for (Param param : commonParams) {
                    if (param.value.length() <= 0 || param.value.charAt(0) != '#') continue;
                    String key = param.value.substring(1);
                    String value = eventParams.params.get(key);
                    if (value == null) {
                        Object property;
                        synchronized (this.properties) {
                            property = this.properties.get(key);
                        }
                        if (property == null) continue;
                        value = property.toString();
                    }
                    commonParamList.add(new Param(param.key, value));
                }
            }
            // event_common values resolve the same way, but they are appended to the event's own
            // params, after the route params.
            List<Param> eventCommonParams = provider == null ? null : provider.eventCommonParams;
            if (eventCommonParams != null) {
                for (Param param : eventCommonParams) {
                    if (param.value.length() <= 0 || param.value.charAt(0) != '#') continue;
                    String key = param.value.substring(1);
                    String value = eventParams.params.get(key);
                    if (value == null) {
                        Object property;
                        synchronized (this.properties) {
                            property = this.properties.get(key);
                        }
                        if (property == null) continue;
                        value = property.toString();
                    }
                    eventParamList.add(new Param(param.key, value));
                }
            }
            ((IVMAnalyticProvider) providerEntry.getValue())
                    .sendEvent(new IVMAnalyticProvider.VMEvent(eventName, eventParamList, commonParamList), debugMode);
        }
    }

    /**
     * The top-level keys param_groups, providers and events, and each provider's user, common and
     * event_common objects, are required. A missing one throws a JSONException, which the catch at
     * the end logs, and parsing stops, leaving whatever was already put in the maps.
     */
    public final void parseConfig(String json) {
        try {
            final JSONObject config = new JSONObject(json);
            JSONObject paramGroups = config.getJSONObject("param_groups");
            Iterator<String> groupKeys = paramGroups.keys();
            while (groupKeys.hasNext()) {
                String groupName = groupKeys.next();
                ArrayList<Param> groupParams = new ArrayList<>();
                JSONObject group = (JSONObject) paramGroups.get(groupName);
                Iterator<String> keys = group.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    groupParams.add(new Param(key, group.getString(key)));
                }
                // Groups are stored as routes without a title, so expandRoutes can find them by
                // name.
                this.routes.put(groupName, new Route(groupParams, null));
            }
            // Expansion runs only after all groups are read, so a group may refer to one defined
            // later in the JSON.
            for (Map.Entry<String, Route> entry : this.routes.entrySet()) {
                this.expandRoutes(entry.getValue().params);
            }

            JSONObject providersJson = config.getJSONObject("providers");
            Iterator<String> providerKeys = providersJson.keys();
            while (providerKeys.hasNext()) {
                String providerKey = providerKeys.next();
                // The three lists are taken from the new Provider and filled in place, and each is
                // expanded against the param groups before the provider is stored.
                Provider provider = new Provider();
                ArrayList eventCommonParams = provider.eventCommonParams;
                ArrayList commonParams = provider.commonParams;
                ArrayList userParams = provider.userParams;
                JSONObject userJson = providersJson.getJSONObject(providerKey).getJSONObject("user");
                Iterator<String> userKeys = userJson.keys();
                while (userKeys.hasNext()) {
                    String key = userKeys.next();
                    userParams.add(new Param(key, userJson.getString(key)));
                }
                this.expandRoutes(userParams);
                JSONObject commonJson = providersJson.getJSONObject(providerKey).getJSONObject("common");
                Iterator<String> commonKeys = commonJson.keys();
                while (commonKeys.hasNext()) {
                    String key = commonKeys.next();
                    commonParams.add(new Param(key, commonJson.getString(key)));
                }
                this.expandRoutes(commonParams);
                JSONObject eventCommonJson = providersJson.getJSONObject(providerKey).getJSONObject("event_common");
                Iterator<String> eventCommonKeys = eventCommonJson.keys();
                while (eventCommonKeys.hasNext()) {
                    String key = eventCommonKeys.next();
                    eventCommonParams.add(new Param(key, eventCommonJson.getString(key)));
                }
                this.expandRoutes(eventCommonParams);
                this.providerConfigs.put(providerKey, provider);
            }

            JSONObject eventsJson = config.getJSONObject("events");
            Iterator<String> eventKeys = eventsJson.keys();
            while (eventKeys.hasNext()) {
                String eventName = eventKeys.next();
                // Route keys are provider names, matching the keys sendEvent uses to pick a route
                // for each provider.
                HashMap<String, Route> eventRoutes = new HashMap<>();
                JSONObject routesJson = ((JSONObject) eventsJson.get(eventName)).getJSONObject("routes");
                Iterator<String> routeKeys = routesJson.keys();
                while (routeKeys.hasNext()) {
                    String routeKey = routeKeys.next();
                    // A route without a params object keeps null params, and sendEvent then sends
                    // the event with no route params. An error in one route's params or title is
                    // printed and that part is skipped without stopping the rest.
                    ArrayList<Param> routeParams = null;
                    try {
                        if (routesJson.has(routeKey)) {
                            JSONObject routeJson = (JSONObject) routesJson.get(routeKey);
                            if (routeJson.has("params")) {
                                JSONObject paramsJson = routeJson.getJSONObject("params");
                                routeParams = new ArrayList<>();
                                Iterator<String> keys = paramsJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    routeParams.add(new Param(key, paramsJson.getString(key)));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String title = null;
                    try {
                        JSONObject routeJson = (JSONObject) routesJson.get(routeKey);
                        if (routeJson.has("title")) {
                            title = routeJson.getString("title");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    eventRoutes.put(routeKey, new Route(routeParams, title));
                }
                this.events.put(eventName, new EventDescription(eventRoutes));
            }
        } catch (JSONException jSONException) {
            Log.e("VMAnalyticManager", "Error while parsing json");
            jSONException.printStackTrace();
        }
    }

    /**
     * The argument order is value, then key; the value is stored as given and turned into text
     * with toString only when an event reads it.
     */
    public final void setProperty(Object value, String key) {
        synchronized (this.properties) {
            this.properties.put(key, value);
        }
    }

    /**
     * Per-event config: one Route for each provider name that should receive the event.
     */
    public static class EventDescription {
        public final Map<String, Route> routes;

        public EventDescription(HashMap routes) {
            this.routes = routes;
        }
    }

    /**
     * A provider's user, common and event_common params from the config, each already expanded
     * against the param groups.
     */
    public static class Provider {
        public final ArrayList userParams = new ArrayList<>();
        public final ArrayList commonParams = new ArrayList<>();
        public final ArrayList eventCommonParams = new ArrayList();
    }

    /**
     * Serves both as a param group, with a null title, and as an event's route for one provider,
     * where a non-empty title overrides the event name sent to that provider.
     */
    public static class Route {
        public final List<Param> params;
        public final String title;

        public Route(ArrayList params, String title) {
            this.params = params;
            this.title = title;
        }
    }

    /**
     * A key/value pair; in config values a leading "#" refers to an event param or property, and a
     * leading "&" refers to a param group.
     */
    public static class Param {
        public final String key;
        public final String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * The key, under the name the provider reads it.
         */
        public final String getName() {
            return key;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Param)) {
                return false;
            }
            Param other = (Param) object;
            // TextUtils.equals also returns true when both sides are null.
            return TextUtils.equals(this.key, other.key) && TextUtils.equals(this.value, other.value);
        }

        @Override
        public final String toString() {
            // The same "key = value" form used in VMEvent.toString.
            return this.key + " = " + this.value;
        }
    }

    /**
     * Marker type with no methods; the manager only needs the instance to be an AnalyticsWrapper
     * at send time.
     */
    public interface IInitializeResolver {
    }
}
