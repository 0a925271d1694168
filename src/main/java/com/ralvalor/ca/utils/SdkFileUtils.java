/*
 * Reads a whole file into memory as UTF-8 text; malformed bytes become replacement characters, and
 * an IOException is rethrown unchecked with the path in its message.
 */
package com.ralvalor.ca.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SdkFileUtils {

    /**
     * 以UTF-8文本读取整个文件
     */
    public static String readByBytes(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("读取文件异常:" + path, e);
        }
    }
}
