/*
 * Declares six private menu fields with no constructor logic or accessors, so no code shown here
 * reads or writes them.
 */
package jp.co.bravazo.android.fortune_app.json;

public class AndroidMenuJsonBean {

    private static final String TAG = AndroidMenuJsonBean.class.getSimpleName();

    private String title;
    private boolean is_show_list;
    private String menu_category;
    private String people;
    private String version;
    private String close_date;

}
