/*
 * Stand-in for ksoap2's SoapObject (ksoap2 is served by no registry here): a named SOAP element
 * holding ordered, named properties, each a SoapObject, a SoapPrimitive or a plain value.
 * Only the members the app calls, plus what the stand-in transport needs.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties are bare name and value pairs with no type, and there are no attributes, unlike
 * ksoap2's SoapObject, which keeps PropertyInfo entries and extends AttributeContainer.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SoapObject() {
        this("", "anyType");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        names.add(propertyName);
        values.add(value);
        return this;
    }

    public boolean hasProperty(String propertyName) {
        return names.contains(propertyName);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public Object getProperty(String propertyName) {
        int index = names.indexOf(propertyName);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return values.get(index);
    }

    public String getPropertyName(int index) {
        return names.get(index);
    }

    public int getPropertyCount() {
        return values.size();
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(values.get(index));
    }

    public String getPropertyAsString(String propertyName) {
        return String.valueOf(getProperty(propertyName));
    }

    public String getPrimitivePropertyAsString(String propertyName) {
        Object value = getProperty(propertyName);
        return value instanceof SoapObject ? "" : String.valueOf(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            text.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
