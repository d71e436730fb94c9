/*
 * Maps JSON text onto Java objects by reflection. Each method creates an instance of a given class
 * through its no-arg constructor and walks that class's own declared fields (inherited fields are
 * never filled). Each field whose name is a key is read as a string and converted for int, double,
 * float and String. For other field types the text is handed to a nested parser, chosen by which
 * Class arguments are non-null: a single nested object, or a list built from a JSON array. parse
 * is the widest entry and reaches parsemObj or parseRankObj, which end in the getObject overloads;
 * any failure is printed and rethrown as a generic Exception.
 */
package com.valrorio.rrtxt.iccpbase.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Static, so it is shared by every call on every thread. parse sets it true after handing its
     * first non-primitive field to parsemObj. It is reset to false at the end of the
     * non-verification path of parse, in that path's catch, and at the end of parseRead.
     */
    private static boolean flag=false;

    /**
     * Returns a new array in the same order with every element that is an empty JSONArray left
     * out; the input array is not changed, and empty objects and other values are kept.
     */
    private static JSONArray dropEmptyArrays(JSONArray jsonArray) throws Exception {
        JSONArray kept = new JSONArray();
        for (int k = 0; k < jsonArray.length(); k++) {
            Object item = jsonArray.get(k);
            if (!(item instanceof JSONArray && ((JSONArray) item).length() == 0)) {
                kept.put(item);
            }
        }
        return kept;
    }


    /**
     * The msgFlag argument picks one of two branches. Both create cObj and fill its primitive and
     * String fields the same way. When msgFlag is false, other fields go to parsemObj, to an iObj
     * object, or to a list of cData objects. When it is true, other fields go to parseRankObj.
     * Throws when json is null or empty, when json is not an object, and on any conversion error.
     */
    public static Object parse(String json,Class<?> cObj,Class<?> mObj,Class<?> cData,
                               Class<?> iObj,Class<?> inObj,boolean msgFlag) throws Exception {
        Object bean = null;
        //如果不是评论信息则走这个方式进行解析
        if(!msgFlag){
            try {
                if (json == null || "".equals(json)) {
                    throw new Exception("JsonUtils current param jsonobject is null");
                }

                JSONObject  jsonObject=new JSONObject(json);
                if (jsonObject != null) {
                    Field[] fs = null;

                    // A null cObj makes this call throw NullPointerException, which the catch
                    // below turns into the generic exception. For any other class the test is
                    // true, so bean is always created here.
                    if (!cObj.equals(null)) {
                        bean = cObj.newInstance();
                        fs = cObj.getDeclaredFields();
                    }

                    if (bean != null && fs != null) {
                        for (int i = 0; i < fs.length; i++) {
                            Field f = fs[i];
                            f.setAccessible(true);
                            // A List<Foo> field has a ParameterizedType and a boxed Integer field
                            // has Integer.class, so neither matches the primitive or String
                            // checks; both fall through to the nested-object branches.
                            Type type = f.getGenericType();
                            // Only fields whose name is a key of the object are read.
                            if (jsonObject.has(f.getName())) {
                                // Android's org.json getString turns non-string values into text:
                                // 5 becomes "5", and a nested object or array becomes its JSON
                                // text, which the later branches parse again.
                                String value = jsonObject.getString(f.getName());
                                if (type.equals(int.class)) {
                                    // A value such as "3.5" or "" throws NumberFormatException
                                    // here, and that aborts the whole parse rather than just this
                                    // field.
                                    f.setInt(bean, Integer.valueOf( value));
                                } else if (type.equals(double.class)) {
                                    f.setDouble(bean, Double.valueOf( value));
                                } else if (type.equals(float.class)) {
                                    f.setFloat(bean,Float.valueOf( value));
                                } else if (type.equals(String.class)) {
                                    f.set(bean, value);
                                }  else if(mObj!=null&&msgFlag){//评论信息
                                    Object obj=parsemObj(value,mObj,cData,iObj);

                                    f.set(bean, obj);

                                }
                                else if(mObj!=null&&!flag){//评论信息
                                    Object obj=parsemObj(value,mObj,cData,iObj);
                                    f.set(bean, obj);
                                    flag=true;
                                }

                                else   {

                                    // When cData is null, the value is read as a single JSON
                                    // object and filled into an iObj instance. If the value is an
                                    // array, the JSONObject constructor throws.
                                    if(cData==null&&iObj!=null){//书的最上层信息
                                        Object object = getObject(new JSONObject( value), iObj );
                                        f.set(bean, object);
                                    }

                                    // The length test skips "", "[]" and "{}" (length 2), so for
                                    // an empty array the field keeps its default, null, instead of
                                    // getting an empty list.
                                    if (cData != null && !TextUtils.isEmpty(value) && value.length() > 2) {

                                        List<Object> list = new ArrayList<Object>();
                                        // Reads the array from the parent object by key, not from
                                        // the value string; the string is used only for the
                                        // emptiness test above.
                                        JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                                        // Each element is cast to JSONObject below, so a nested
                                        // empty array would throw ClassCastException. This step
                                        // drops them, e.g. [[],{"a":1}] becomes [{"a":1}].
                                        // 去掉数组中的空数组元素
                                        jsonArray=dropEmptyArrays(jsonArray);

                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            JSONObject o = (JSONObject) jsonArray.get(j);

                                            Object object;
                                            // With inObj set, each element goes through the
                                            // four-argument getObject, which can fill objects one
                                            // level deeper. Without it, each element goes through
                                            // the three-argument form.
                                            if (inObj != null) {
                                                object = getObject(o, cData, iObj, inObj);
                                            } else {

                                                object = getObject(o, cData, iObj);
                                            }
                                            list.add(object);
                                        }

                                        f.set(bean, list);
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Resetting flag here means a failed parse does not make the next call skip
                // parsemObj.
                e.printStackTrace();
                flag=false;
                throw new Exception("parse json append error ,please checked!/n");
            } finally {
                System.gc();

            }
            // Reached only after a successful parse, so each call starts with flag false, unless
            // another call on another thread has set it in the meantime.
            flag=false;

        }else{//如果是评论信息则走这个方式进行解析

            // The verification path leaves flag untouched, and it sends every non-primitive field
            // to parseRankObj while mObj is non-null.
            try {
                if (json == null || "".equals(json)) {
                    throw new Exception("JsonUtils current param jsonobject is null");
                }

                JSONObject  jsonObject=new JSONObject(json);
                if (jsonObject != null) {
                    Field[] fs = null;

                    if (!cObj.equals(null)) {
                        bean = cObj.newInstance();
                        fs = cObj.getDeclaredFields();
                    }

                    if (bean != null && fs != null) {
                        for (int i = 0; i < fs.length; i++) {
                            Field f = fs[i];
                            f.setAccessible(true);
                            Type type = f.getGenericType();
                            if (jsonObject.has(f.getName())) {
                                String value = jsonObject.getString(f.getName());
                                if (type.equals(int.class)) {
                                    f.setInt(bean, Integer.valueOf( value));
                                } else if (type.equals(double.class)) {
                                    f.setDouble(bean, Double.valueOf( value));
                                } else if (type.equals(float.class)) {
                                    f.setFloat(bean,Float.valueOf( value));
                                } else if (type.equals(String.class)) {
                                    f.set(bean, value);
                                }  else if(mObj!=null){
                                    // The argument order shifts. parse(json, A, M, C, I, N, true)
                                    // calls parseRankObj(value, M, C, I, N), so this method's
                                    // cData becomes parseRankObj's cObj.
                                    Object obj=parseRankObj(value,mObj,cData,iObj,inObj);
                                    f.set(bean, obj);
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("parse json append error ,please checked!/n");
            } finally {
                System.gc();

            }
        }

        return bean;
    }

    /**
     * Builds an mObj instance. A field whose declared type equals cObj is parsed by a nested parse
     * call, and any other non-primitive field becomes a list of inObj objects. Through that nested
     * parse call, it also resets the shared flag to false.
     */
    public static Object parseRankObj(String json,Class<?> mObj,Class<?> cObj,Class<?> iObj,Class<?> inObj) throws Exception {
        Object bean = null;
        try {
            if (json == null || "".equals(json)) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            JSONObject  jsonObject=new JSONObject(json);
            if (jsonObject != null) {
                Field[] fs = null;

                if (!mObj.equals(null)) {
                    bean = mObj.newInstance();
                    fs = mObj.getDeclaredFields();
                }

                if (bean != null && fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        Field f = fs[i];
                        f.setAccessible(true);
                        Type type = f.getGenericType();
                        if (jsonObject.has(f.getName())) {
                            String value = jsonObject.getString(f.getName());
                            if (type.equals(int.class)) {
                                f.setInt(bean, Integer.valueOf( value));
                            } else if (type.equals(double.class)) {
                                f.setDouble(bean, Double.valueOf( value));
                            } else if (type.equals(float.class)) {
                                f.setFloat(bean,Float.valueOf( value));
                            } else if (type.equals(String.class)) {
                                f.set(bean, value);
                            }  else if (type.equals(cObj)) {
                                if(cObj!=null){

                                    Object object=null;
                                    // Again the arguments shift. Here iObj fills parse's cData
                                    // slot and parse's own iObj and inObj are null. As a result,
                                    // array fields of the nested object become lists of iObj built
                                    // by the three-argument getObject, with no deeper nesting.
                                    object=parse(value,cObj,null,iObj,null,null,false);
                                    f.set(bean, object);
                                }

                            }else {
                                // The same rule as in parse: "[]" and "{}" are skipped, so the
                                // field stays null. Any element that is not a JSONObject makes the
                                // cast below throw.
                                if (inObj != null && !TextUtils.isEmpty(value) && value.length() > 2) {

                                    List<Object> list = new ArrayList<Object>();
                                    JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject o = (JSONObject) jsonArray.get(j);

                                        Object object;
                                        object = getObject(o, inObj);
                                        list.add(object);
                                    }
                                    f.set(bean, list);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        return bean;
    }

    /**
     * Builds a cObj instance. Its non-primitive fields are filled either as one iObj object, when
     * iObj is non-null, or as a list of cData objects, when iObj is null and cData is non-null.
     * The two cases never both run for one field.
     */
    public static Object parsemObj(String json,Class<?> cObj,Class<?> cData,Class<?> iObj) throws Exception {
        Object bean = null;
        try {
            if (json == null || "".equals(json)) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            JSONObject  jsonObject=new JSONObject(json);
            if (jsonObject != null) {
                Field[] fs = null;

                if (!cObj.equals(null)) {
                    bean = cObj.newInstance();
                    fs = cObj.getDeclaredFields();
                }

                if (bean != null && fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        Field f = fs[i];
                        f.setAccessible(true);
                        Type type = f.getGenericType();
                        if (jsonObject.has(f.getName())) {
                            String value = jsonObject.getString(f.getName());
                            if (type.equals(int.class)) {
                                f.setInt(bean, Integer.valueOf( value));
                            } else if (type.equals(double.class)) {
                                f.setDouble(bean, Double.valueOf( value));
                            } else if (type.equals(float.class)) {
                                f.setFloat(bean,Float.valueOf( value));
                            } else if (type.equals(String.class)) {
                                f.set(bean, value);
                            } else {
                                if (iObj != null) {
                                    // With iObj set, every non-primitive field is read as a JSON
                                    // object, so an array value makes the JSONObject constructor
                                    // throw and aborts the parse.
                                    Object object = getObject(new JSONObject(value), iObj);
                                    f.set(bean, object);
                                }

                                // Example: with iObj null and cData non-null, a value of
                                // [{"a":1},{"a":2}] gives a list of two cData instances, each
                                // holding a=1 or a=2 when cData declares an int field named a.
                                if (cData != null && iObj == null && !TextUtils.isEmpty(value) && value.length() > 2) {

                                    List<Object> list = new ArrayList<Object>();
                                    JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject o = (JSONObject) jsonArray.get(j);

                                        Object object;
                                        object = getObject(o, cData);
                                        list.add(object);
                                    }
                                    f.set(bean, list);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        return bean;
    }


    /**
     * Builds a cObj instance whose non-primitive fields become lists of cData objects. Each
     * element is built by the four-argument getObject, so it can hold an iObj object, which can in
     * turn hold an inObj object.
     */
    public static Object parseRead(String json,Class<?> cObj,Class<?> cData,Class<?> iObj,Class<?> inObj) throws Exception {
        Object bean = null;
        try {
            if (json == null || "".equals(json)) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            JSONObject  jsonObject=new JSONObject(json);
            if (jsonObject != null) {
                Field[] fs = null;

                if (!cObj.equals(null)) {
                    bean = cObj.newInstance();
                    fs = cObj.getDeclaredFields();
                }

                if (bean != null && fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        Field f = fs[i];
                        f.setAccessible(true);
                        Type type = f.getGenericType();
                        if (jsonObject.has(f.getName())) {
                            String value = jsonObject.getString(f.getName());
                            if (type.equals(int.class)) {
                                f.setInt(bean, Integer.valueOf( value));
                            } else if (type.equals(double.class)) {
                                f.setDouble(bean, Double.valueOf( value));
                            } else if (type.equals(float.class)) {
                                f.setFloat(bean,Float.valueOf( value));
                            } else if (type.equals(String.class)) {
                                f.set(bean, value);
                            } else if (cData != null&&!TextUtils.isEmpty(value)&&value.length()>2) {

                                List<Object> list = new ArrayList<Object>();
                                JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject o = (JSONObject) jsonArray.get(j);

                                    Object object;
                                    object = getObject(o, cData, iObj, inObj);
                                    list.add(object);
                                }
                                f.set(bean, list);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        // Clears the shared flag only after a successful parse, because the catch rethrows before
        // reaching this line.
        flag=false;
        return bean;
    }

    /**
     * The shallowest list parser. Non-primitive fields become lists of cData objects, and each
     * element is filled by the two-argument getObject, so only its primitive and String fields are
     * set.
     */
    public static Object parseChapterList(String json,Class<?> cObj,Class<?> cData) throws Exception {
        Object bean = null;
        try {
            if (json == null || "".equals(json)) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            JSONObject  jsonObject=new JSONObject(json);
            if (jsonObject != null) {
                Field[] fs = null;

                if (!cObj.equals(null)) {
                    bean = cObj.newInstance();
                    fs = cObj.getDeclaredFields();
                }

                if (bean != null && fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        Field f = fs[i];
                        f.setAccessible(true);
                        Type type = f.getGenericType();
                        if (jsonObject.has(f.getName())) {
                            String value = jsonObject.getString(f.getName());
                            if (type.equals(int.class)) {
                                f.setInt(bean, Integer.valueOf( value));
                            } else if (type.equals(double.class)) {
                                f.setDouble(bean, Double.valueOf( value));
                            } else if (type.equals(float.class)) {
                                f.setFloat(bean,Float.valueOf( value));
                            } else if (type.equals(String.class)) {
                                f.set(bean, value);
                            } else if (cData != null&&!TextUtils.isEmpty(value)&&value.length()>2) {

                                List<Object> list = new ArrayList<Object>();
                                JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject o = (JSONObject) jsonArray.get(j);

                                    Object object;
                                    object = getObject(o, cData);
                                    list.add(object);
                                }
                                f.set(bean, list);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        } finally {
            System.gc();

        }
        return bean;
    }

    /**
     * Returns a HashMap that holds exactly the keys in list, each with its value as text. A key
     * missing from jsonObject makes getString throw, and that fails the whole call. A repeated key
     * simply overwrites its earlier entry with the same value.
     */
    public static Map<?,?> getMapObject(JSONObject jsonObject, List<String> list) throws Exception {
        try {
            if (jsonObject == null) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            Map<String, String> bean = new HashMap<String, String>();
            for (int i=0;i<list.size();i++) {
                String value = jsonObject.getString(list.get(i));
                bean.put(list.get(i), value);
            }
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
    }

    /**
     * The deepest object builder. A non-primitive field whose text is longer than 2 is parsed as a
     * JSON object into iObj by the three-argument overload, and that overload can fill one more
     * level with inObj.
     */
    public static Object getObject(JSONObject jsonObject, Class<?> cObj,Class<?> iObj,Class<?> inObj) throws Exception {
        Object bean = null;
        try {
            if (jsonObject == null) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            Field[] fs = null;

            if (!cObj.equals(null)) {
                bean = cObj.newInstance();
                fs = cObj.getDeclaredFields();
            }

            if (bean != null && fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    Field f = fs[i];
                    f.setAccessible(true);
                    Type type = f.getGenericType();
                    if (jsonObject.has(f.getName())) {
                        String value = jsonObject.getString(f.getName());
                        if (type.equals(int.class)) {
                            f.setInt(bean, Integer.valueOf( value));
                        } else if (type.equals(double.class)) {
                            f.setDouble(bean, Double.valueOf( value));
                        } else if (type.equals(float.class)) {
                            f.setFloat(bean,Float.valueOf( value));
                        } else if (type.equals(String.class)) {
                            f.set(bean, value);
                        } else if(!TextUtils.isEmpty(value)&&value.length()>2) {
                            if(iObj!=null){
                                JSONObject  o=new JSONObject(value);
                                Object object=    getObject(o, iObj,inObj);
                                f.set(bean, object);
                            }



                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        return bean;
    }

    /**
     * Works like the four-argument form, one level shallower. Nested objects are filled into iObj
     * by the two-argument overload, so only their primitive and String fields are set.
     */
    public static Object getObject(JSONObject jsonObject, Class<?> cObj,Class<?> iObj) throws Exception {
        Object bean = null;
        try {
            if (jsonObject == null) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            Field[] fs = null;

            if (!cObj.equals(null)) {
                bean = cObj.newInstance();
                fs = cObj.getDeclaredFields();
            }

            if (bean != null && fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    Field f = fs[i];
                    f.setAccessible(true);
                    Type type = f.getGenericType();
                    if (jsonObject.has(f.getName())) {
                        String value = jsonObject.getString(f.getName());
                        if (type.equals(int.class)) {
                            f.setInt(bean, Integer.valueOf( value));
                        } else if (type.equals(double.class)) {
                            f.setDouble(bean, Double.valueOf( value));
                        } else if (type.equals(float.class)) {
                            f.setFloat(bean,Float.valueOf( value));
                        } else if (type.equals(String.class)) {
                            f.set(bean, value);
                        } else if(!TextUtils.isEmpty(value)&&value.length()>2) {
                            if(iObj!=null){
                                JSONObject  o=new JSONObject(value);
                                Object object=    getObject(o, iObj);
                                f.set(bean, object);
                            }



                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        return bean;
    }

    /**
     * The end of every nesting chain. It sets only int, double, float and String fields; all other
     * fields stay at their defaults, even when the key is present.
     */
    public static Object getObject(JSONObject jsonObject, Class<?> cObj) throws Exception {
        Object bean = null;
        try {
            if (jsonObject == null) {
                throw new Exception("JsonUtils current param jsonobject is null");
            }

            Field[] fs = null;

            // A null cObj throws NullPointerException here, and the catch below wraps it.
            if (!cObj.equals(null)) {
                bean = cObj.newInstance();
                fs = cObj.getDeclaredFields();
            }

            if (bean != null && fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    Field f = fs[i];
                    f.setAccessible(true);
                    Type type = f.getGenericType();
                    if (jsonObject.has(f.getName())) {
                        String value = jsonObject.getString(f.getName());
                        if (type.equals(int.class)) {
                            f.setInt(bean, Integer.valueOf( value));
                        } else if (type.equals(double.class)) {
                            f.setDouble(bean, Double.valueOf( value));
                        } else if (type.equals(float.class)) {
                            f.setFloat(bean,Float.valueOf( value));
                        } else if (type.equals(String.class)) {
                            f.set(bean, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("parse json append error ,please checked!/n");
        }
        return bean;
    }

}
