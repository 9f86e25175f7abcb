/*
 * Stand-in for WSO2 Identity Server's entitlement proxy Attribute (not served): one named value.
 */
package org.wso2.carbon.identity.entitlement.proxy;

public class Attribute {

    private final String id;
    private final String value;

    public Attribute(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
