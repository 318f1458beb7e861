/*
 * Stand-in for the host platform's API: the type of a record, known by its name. The database
 * route of an entity is the prefix of its name; the stand-in's one database serves every route.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDBRouteKey() {
        return name.split("_")[0];
    }
}
