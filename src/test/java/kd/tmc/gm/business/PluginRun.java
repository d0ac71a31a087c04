package kd.tmc.gm.business;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.PluginRunner;

/**
 * Runs one operation through the runner, as the host does; input JSON may use single quotes, and
 * backticks for the quotes of SQL text.
 */
final class PluginRun {

    private final JsonObject output;

    PluginRun(String input) {
        output = PluginRunner.run(input.replace('\'', '"').replace('`', '\''));
    }

    List<String> messages() {
        List<String> messages = new ArrayList<>();
        output.getAsJsonArray("messages").forEach(m -> messages.add(m.getAsString()));
        return messages;
    }

    JsonArray stored(String entity) {
        JsonObject store = output.getAsJsonObject("store");
        return store.has(entity) ? store.getAsJsonArray(entity) : new JsonArray();
    }

    /** The stored object of that id, null where there is none. */
    JsonObject stored(String entity, long id) {
        for (JsonElement o : stored(entity)) {
            if (o.getAsJsonObject().get("id").getAsLong() == id) {
                return o.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject bill(int index) {
        return output.getAsJsonArray("bills").get(index).getAsJsonObject();
    }

    JsonObject result(int index) {
        return output.getAsJsonArray("results").get(index).getAsJsonObject();
    }

    JsonArray table(String name) {
        return output.getAsJsonObject("tables").getAsJsonArray(name);
    }
}
