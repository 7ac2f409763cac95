/*
 * Stand-in for the device's dex loader: a Robolectric shadow of dalvik.system.DexFile, which
 * Robolectric cannot read. Sugar ORM 1.3 lists the app's classes through it to find its tables;
 * here entries() lists the class names found in the folders of the class path (also those that
 * surefire's manifest-only jar names). Named in src/test/resources/robolectric.properties.
 */
package com.quadatro.h66.freelance.kpd.shadows;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) {
                addClasses(file, "", names);
            } else if (file.getName().endsWith(".jar")) {
                addManifestFolders(file, names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void addManifestFolders(File jar, List<String> names) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) {
                return;
            }
            for (String url : classPath.trim().split("\\s+")) {
                File folder = new File(jar.toURI().resolve(URI.create(url)));
                if (folder.isDirectory()) {
                    addClasses(folder, "", names);
                }
            }
        }
    }

    private static void addClasses(File folder, String prefix, List<String> names) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addClasses(child, prefix + child.getName() + ".", names);
            } else if (child.getName().endsWith(".class")) {
                names.add(prefix + child.getName().substring(0, child.getName().length() - 6));
            }
        }
    }
}
