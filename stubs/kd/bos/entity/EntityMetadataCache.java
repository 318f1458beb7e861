/*
 * Stand-in for the host platform's API: the type of an entity or form, by name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String name) {
        return new DynamicObjectType(name);
    }
}
