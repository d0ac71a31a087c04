/*
 * Stand-in for the host platform's part in one operation (not available here): it loads the
 * input, calls the plug-ins as the host does, saves the bills and prints what came of it.
 * Input (JSON): entity, operation, variables, plugins (class names, run in order), store
 * ({entity: [objects]}), bills, sql (statements run first) and tables (printed after the run).
 */
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.upgrade.IUpgradeService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class PluginRunner {

    public static void main(String[] args) throws IOException {
        JsonObject output = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        output.getAsJsonArray("messages").forEach(m -> System.out.println(m.getAsString()));
        output.remove("messages");
        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(output));
    }

    /** Runs one operation on the input and gives the messages, results, bills, store and tables. */
    public static JsonObject run(String inputJson) {
        JsonObject input = JsonParser.parseString(inputJson).getAsJsonObject();
        String entity = input.has("entity") ? input.get("entity").getAsString() : "";
        DataStore.clear();
        DB.reset();
        for (Map.Entry<String, JsonElement> stored : object(input, "store").entrySet()) {
            stored.getValue().getAsJsonArray().forEach(o -> DataStore.save(stored.getKey(), toObject(stored.getKey(), o.getAsJsonObject())));
        }
        array(input, "sql").forEach(sql -> DB.execute(null, sql.getAsString(), new Object[0]));
        List<DynamicObject> billList = new ArrayList<>();
        array(input, "bills").forEach(o -> billList.add(toObject(entity, o.getAsJsonObject())));
        DynamicObject[] bills = billList.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        object(input, "variables").entrySet().forEach(v -> option.setVariableValue(v.getKey(), v.getValue().getAsString()));

        JsonArray messages = new JsonArray();
        JsonArray results = new JsonArray();
        List<Object> plugins = new ArrayList<>();
        boolean hasError = false;
        for (JsonElement name : array(input, "plugins")) {
            try {
                plugins.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No plug-in " + name.getAsString(), e);
            }
        }
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTmcBizOppValidator) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) plugin;
                validator.getSelector();
                validator.setOption(option);
                List<ExtendedDataEntity> dataEntities = new ArrayList<>();
                billList.forEach(bill -> dataEntities.add(new ExtendedDataEntity(bill)));
                validator.validate(dataEntities.toArray(new ExtendedDataEntity[0]));
                validator.getMessages().forEach(messages::add);
                hasError = hasError || validator.hasError();
            } else if (plugin instanceof IUpgradeService) {
                results.add(new Gson().toJsonTree(((IUpgradeService) plugin).beforeExecuteSqlWithResult("", "", "", "")));
            }
        }
        if (!hasError) {
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractTmcBizOppService) {
                    AbstractTmcBizOppService service = (AbstractTmcBizOppService) plugin;
                    service.getSelector();
                    service.setOperationVariable(option.getVariables());
                    service.process(bills);
                }
            }
            for (DynamicObject bill : bills) {
                if (input.has("operation") && "delete".equals(input.get("operation").getAsString())) {
                    DataStore.delete(entity, bill.getPkValue());
                } else {
                    DataStore.save(entity, bill);
                }
            }
        }

        JsonObject output = new JsonObject();
        output.add("messages", messages);
        output.add("results", results);
        JsonArray billJson = new JsonArray();
        billList.forEach(bill -> billJson.add(toJson(bill)));
        output.add("bills", billJson);
        JsonObject store = new JsonObject();
        DataStore.entities().forEach((name, objects) -> {
            JsonArray list = new JsonArray();
            objects.values().forEach(o -> list.add(toJson(o)));
            store.add(name, list);
        });
        output.add("store", store);
        JsonObject tables = new JsonObject();
        for (JsonElement table : array(input, "tables")) {
            JsonArray rows = new JsonArray();
            for (Map<String, Object> row : DB.queryDataSet("PluginRunner", null, "select * from " + table.getAsString()).getRows()) {
                JsonObject rowJson = new JsonObject();
                row.forEach((column, value) -> rowJson.add(column, toJson(value)));
                rows.add(rowJson);
            }
            tables.add(table.getAsString(), rows);
        }
        output.add("tables", tables);
        return output;
    }

    private static JsonObject object(JsonObject input, String name) {
        return input.has(name) ? input.getAsJsonObject(name) : new JsonObject();
    }

    private static JsonArray array(JsonObject input, String name) {
        return input.has(name) ? input.getAsJsonArray(name) : new JsonArray();
    }

    private static DynamicObject toObject(String entity, JsonObject json) {
        DynamicObject o = new DynamicObject(entity);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            o.set(field.getKey(), toValue(field.getKey(), field.getValue()));
        }
        return o;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonObject()) {
            return toObject(name, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            json.getAsJsonArray().forEach(row -> rows.add(toObject(name, row.getAsJsonObject())));
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return number.scale() <= 0 && !value.getAsString().contains(".") ? (Object) number.longValueExact() : number;
        }
        return value.isBoolean() ? (Object) value.getAsBoolean() : value.getAsString();
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObject) {
            JsonObject json = new JsonObject();
            ((DynamicObject) value).getValues().forEach((k, v) -> json.add(k, toJson(v)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof BigDecimal) {
            return new JsonPrimitive(new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString()));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
