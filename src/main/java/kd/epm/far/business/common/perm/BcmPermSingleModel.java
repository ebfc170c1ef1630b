/*
 * Loads the permission-item list from the classpath file perm/farpermitemlist.csv once and keeps
 * two lookups built from it: form to operation to "entity@permitem", and entity to its permission
 * items. The private constructor builds both lookups by reading the file twice. Each pass skips
 * the header row and splits lines on commas. The nested holder defers construction until
 * getInstance first runs. A missing resource or a short row raises KDBizException inside that
 * static initializer, so the first caller gets ExceptionInInitializerError.
 */
package kd.epm.far.business.common.perm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.ThrowableHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;

public class BcmPermSingleModel {
    /**
     * Keyed by column 0 (form), then column 1 (operation); each value is column 2 and column 3
     * joined by "@".
     */
    private Map<String, Map<String,String>> permitem;

    private Map<String, List<String>> permbyentity;

    private BcmPermSingleModel() {
        setPermitem(getPermItem());
        setPermbyentity(getPermByEntity());
    }

    public static BcmPermSingleModel getInstance() {
        return BcmPermSingleModelHolder.INSTANCE;
    }

    /**
     * Returns the internal map itself, so a change made by one caller is seen by every user of the
     * singleton.
     */
    public Map<String, Map<String,String>> getPermitem() {
        return permitem;
    }

    private void setPermitem(Map<String, Map<String,String>> permitem) {
        this.permitem = permitem;
    }

    public Map<String, List<String>> getPermbyentity() {
        return permbyentity;
    }

    private void setPermbyentity(Map<String, List<String>> permbyentity) {
        this.permbyentity = permbyentity;
    }

    /**
     * Groups column 3 under column 2 for each data row, and repeated rows add repeated items; row
     * "f1,save,e1,p1" yields e1 -> [p1]. Only fully blank lines are skipped, so unlike getPermItem
     * a row with an empty form column still counts. A row with fewer than four fields throws
     * ArrayIndexOutOfBoundsException, which is rethrown as KDBizException.
     */
    private Map<String, List<String>> getPermByEntity() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        try(InputStream in = getClass().getClassLoader().getResourceAsStream("perm/farpermitemlist.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String DELIMITER = ",";
            // 第一行为表头，跳过
            String line = br.readLine();
            List<String> list;
            while((line = br.readLine())!= null) {
                String[] columns = line.split(DELIMITER);
                if(columns.length == 0 || (columns.length == 1 && StringUtils.isEmpty(columns[0]))) {
                    continue;
                }
                String entity = columns[2];
                list = map.get(entity);
                if (list == null) {
                    list = new ArrayList<String>();
                }
                String permitem = columns[3];
                list.add(permitem);
                map.put(entity, list);
            }
            return map;
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * For row "f1,save,e1,p1" this yields f1 -> {save -> "e1@p1"}; a later row with the same form
     * and operation replaces the earlier value.
     */
    private  Map<String, Map<String,String>> getPermItem() {
        Map<String, Map<String,String>> map = new HashMap<String, Map<String,String>>();
        try(InputStream in = getClass().getClassLoader().getResourceAsStream("perm/farpermitemlist.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String DELIMITER = ",";
            // 第一行为表头，跳过
            String line = br.readLine();
            Map<String,String> itemmap;
            while((line = br.readLine())!= null) {
                String[] columns = line.split(DELIMITER);
                if(columns.length == 0) {
                    continue;
                }
                String  form = columns[0];
                if (StringUtils.isEmpty(form)) {
                    continue;
                }
                itemmap = map.get(form);
                if (itemmap == null){
                    itemmap = new HashMap<String, String>();
                }
                String opsign = columns[1];
                String entity = columns[2];
                String permitem = columns[3];
                String value = entity + "@" + permitem;
                itemmap.put(opsign, value);
                map.put(form, itemmap);
            }
            return map;
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    private String getCellValue(XSSFCell c) {
        if (c == null)
            return "";
        return c.getStringCellValue();
    }

    private static class BcmPermSingleModelHolder {
        private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();
    }
}
