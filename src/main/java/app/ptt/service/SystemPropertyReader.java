/*
 * Reads an Android system property by calling android.os.SystemProperties.get(String) through
 * reflection.
 */
package app.ptt.service;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    public static String getSystemProperty(String key) {
        String value="";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver argument c is ignored.
            value = (String) (get.invoke(c, key));
        }catch (IllegalArgumentException iae){
            throw iae;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
