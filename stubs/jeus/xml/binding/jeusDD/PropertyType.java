package jeus.xml.binding.jeusDD;

/**
 * Stand-in for the host server's property descriptor element: a key, its value as text and an
 * optional Java type name for the value (e.g. "java.lang.Integer").
 */
public class PropertyType {
    private String key;
    private String value;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
