/*
 * Maps each blood type label to a two-digit code by position, since the name and code arrays are
 * parallel: index 0 pairs "不明" with "05" and index 1 pairs "A型" with "01". Lookups find the index
 * in one array through its list copy, then read the other array at that index.
 */
package jp.co.bravazo.android.fortune_app.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 血液型について色々と。
 */

public class Blood {

    private Blood(){

    }

    private static final String[] nameList = {
            "不明", "A型", "B型", "O型", "AB型"
    };

    /**
     * The list copies are built once so that indexOf can find a position for the cross lookups
     * below.
     */
    private static final ArrayList<String> nameArrayList = new ArrayList<>(Arrays.asList(nameList));

    private static final String[] numberList ={
            "05", "01", "02", "03", "04"
    };

    private static final ArrayList<String> numberArrayList = new ArrayList<>(Arrays.asList(numberList));

    public static String[] getNameList(){
        return nameList;
    }

    public  static String[] getNumberList(){
        return numberList;
    }

    public static ArrayList<String> getNameArrayList() {
        return nameArrayList;
    }

    public static ArrayList<String> getNumberArrayList() {
        return numberArrayList;
    }

    public static String getNameByIndex(int number){
        return nameList[number];
    }

    public static String getNameByNumber(String number){
        // "03" sits at index 3 and yields "O型". A code that is not listed makes indexOf return -1,
        // which throws ArrayIndexOutOfBoundsException.
        return nameList[numberArrayList.indexOf(number)];
    }

    public static String getNumberByIndex(int index){
        return numberList[index];
    }

    public static String getNumberByName(String name){
        // A name that is not listed makes indexOf return -1 and throws
        // ArrayIndexOutOfBoundsException.
        return numberList[nameArrayList.indexOf(name)];
    }

}
