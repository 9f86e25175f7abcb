/*
 * Stand-in for the WSO2 governance registry: a folder, key gov:/solralio/a/b is the file
 * <root>/solralio/a/b. Synapse sees it as a Registry (an XML file is looked up as an OMElement,
 * the top-level fields of a JSON file are the resource's properties), Carbon through
 * carbonRegistryService() (the same files as content bytes, path /solralio/a/b).
 * Declared in the Synapse configuration:
 * <registry provider="com.solralio.esb.stubs.FolderRegistry"><parameter name="root">folder</parameter></registry>
 */
package com.solralio.esb.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.synapse.registry.AbstractRegistry;
import org.apache.synapse.registry.RegistryEntry;
import org.apache.synapse.registry.RegistryEntryImpl;
import org.wso2.carbon.registry.api.Registry;
import org.wso2.carbon.registry.api.RegistryException;
import org.wso2.carbon.registry.api.RegistryService;
import org.wso2.carbon.registry.api.Resource;

public class FolderRegistry extends AbstractRegistry {

    private File root;

    public void init(Properties properties) {
        super.init(properties);
        root = new File(properties.getProperty("root"));
    }

    private File file(String key) {
        return new File(root, key.startsWith("gov:") ? key.substring(4) : key);
    }

    private String read(String key) {
        File file = file(key);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public OMNode lookup(String key) {
        String content = read(key);
        if (content == null || !content.startsWith("<")) {
            return null;
        }
        OMElement element = OMXMLBuilderFactory.createOMBuilder(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        element.build();
        return element;
    }

    public Properties getResourceProperties(String key) {
        String content = read(key);
        // Properties here are the top-level fields of a JSON file, with nested values kept as JSON
        // text; the governance registry returns the properties stored with the resource.
        if (content == null || !content.startsWith("{")) {
            return null;
        }
        Properties properties = new Properties();
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(content).getAsJsonObject().entrySet()) {
            JsonElement value = field.getValue();
            properties.setProperty(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return properties;
    }

    public RegistryEntry getRegistryEntry(String key) {
        String content = read(key);
        if (content == null) {
            return null;
        }
        File file = file(key);
        RegistryEntryImpl entry = new RegistryEntryImpl();
        entry.setKey(key);
        entry.setName(file.getName());
        // The media type is guessed from the first character, unlike the governance registry,
        // which reports the media type stored with the resource.
        entry.setType(content.startsWith("<") ? "application/xml" : "application/json");
        entry.setLastModified(file.lastModified());
        entry.setVersion(file.lastModified());
        entry.setCachableDuration(Long.parseLong(properties.getProperty("cachableDuration", "1500")));
        return entry;
    }

    public void delete(String path) {
        file(path).delete();
    }

    /**
     * Listing, creating and updating throw here, while the governance registry carries them out.
     */
    public RegistryEntry[] getChildren(RegistryEntry entry) {
        throw new UnsupportedOperationException("getChildren");
    }

    public RegistryEntry[] getDescendants(RegistryEntry entry) {
        throw new UnsupportedOperationException("getDescendants");
    }

    public void newResource(String path, boolean isDirectory) {
        throw new UnsupportedOperationException("newResource");
    }

    public void updateResource(String path, Object value) {
        throw new UnsupportedOperationException("updateResource");
    }

    public void updateRegistryEntry(RegistryEntry entry) {
        throw new UnsupportedOperationException("updateRegistryEntry");
    }

    /** Carbon's registry service over the same folder: each of its registries is this folder. */
    public RegistryService carbonRegistryService() {
        final Registry registry = (Registry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Registry.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "newResource":
                            return resource(null);
                        case "resourceExists":
                            return file((String) args[0]).isFile();
                        case "get":
                            File file = file((String) args[0]);
                            if (!file.isFile()) {
                                throw new RegistryException("Resource does not exist at path " + args[0]);
                            }
                            return resource(Files.readAllBytes(file.toPath()));
                        case "put":
                            file((String) args[0]).getParentFile().mkdirs();
                            Files.write(file((String) args[0]).toPath(), (byte[]) ((Resource) args[1]).getContent());
                            return args[0];
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return (RegistryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RegistryService.class}, (proxy, method, args) -> {
                    // Every registry the service hands out is this one folder, unlike Carbon,
                    // whose config and governance registries are separate trees.
                    if (method.getReturnType() == Registry.class) {
                        return registry;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private static Resource resource(byte[] content) {
        final Object[] state = {content};
        return (Resource) Proxy.newProxyInstance(FolderRegistry.class.getClassLoader(),
                new Class[]{Resource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContent":
                            return state[0];
                        case "setContent":
                            state[0] = args[0] instanceof String
                                    ? ((String) args[0]).getBytes(StandardCharsets.UTF_8) : args[0];
                            return null;
                        // Media type and properties are dropped, so put stores only the content.
                        case "setMediaType":
                        case "setProperties":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
