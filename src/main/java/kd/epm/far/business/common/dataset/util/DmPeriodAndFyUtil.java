/*
 * Resolves relative period and fiscal-year expressions built on a $cur token: validCur checks the
 * expression's shape, getCurOffset extracts its signed step, and getPeriodOrFyByOffset moves that
 * many places along the model's leaf members from the current one, clamping at either end instead
 * of failing.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;

import org.apache.commons.collections.CollectionUtils;

public class DmPeriodAndFyUtil {

    public static Boolean validCur(String origin){
        String curcheck = origin;
        // Matching is case-insensitive (flag 2) and covers the whole input, so "$cur", "$CUR+3"
        // and "1+$cur" pass while "$cur+" fails.
        String validcur = "^(\\d[\\+\\-]\\$cur)|(\\$cur[\\+\\-]\\d{1,})|\\$cur$";
        Pattern pattern = Pattern.compile(validcur, 2);
        Matcher m = pattern.matcher(curcheck);
        if(!m.matches()) return false;
        return true;
    }


    public static Object getCurOffset(String origin){
        String curcheck = origin;
        // The first sign followed by digits is parsed, so "$cur-2" yields -2; a bare "$cur" has no
        // match and yields null.
        String validcur = "[\\+|\\-]\\d{1,}";
        Pattern pattern = Pattern.compile(validcur, 2);
        Matcher m = pattern.matcher(curcheck);
        if(m.find()) {
            String offset = m.group();
            return Integer.valueOf(offset);
        }
        return null;
    }

    /**
     * offset must be a non-null Integer because it is cast and unboxed; candidates are leaf
     * members of cur's model whose status is not "A".
     */
    public static String getPeriodOrFyByOffset(String shownumber,String fyorperiod,String cur,Object offset) {
        String cubeNumber = BCMMemberReader.findModelNumberByShowNum(shownumber);
        Long modelId = BCMMemberReader.findModelIdByNum(cubeNumber);
        QFilter qf1 = new QFilter("isleaf", "=","1");
        QFilter qf2 = new QFilter("model.id", "=", modelId);
        QFilter qf3 = new QFilter("status", "!=", "A");
        if(Objects.equals(fyorperiod,"FY")){
            QFilter qf4 = new QFilter("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
            DynamicObjectCollection fys =
                    QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[] {qf1,qf2,qf3,qf4}, "dseq");
            // The members are re-sorted as strings, so with ["A","B","C"], cur "B" and offset 5, c
            // is 6 and "C" is returned, while offset -3 gives "A".
            List<String> fylist = fys.stream().map(s->s.getString("number")).sorted().collect(Collectors.toList());
            int index = fylist.indexOf(cur);
            int allsize = fylist.size();
            int c = index + (Integer) offset;
            if(c < 0) return fylist.get(0);
            if(c >= allsize) return fylist.get(allsize-1);
            return fylist.get(c);
        } else if(Objects.equals(fyorperiod,"P")){
            QFilter qf = new QFilter("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod"));
            DynamicObjectCollection ps =
                    QueryServiceHelper.query("bcm_periodmembertree", "number", new QFilter[] {qf,qf1,qf2,qf3}, "dseq");
            List<String> mlist = ps.stream().map(s->s.getString("number")).collect(Collectors.toList());
            // If an underscore follows cur's first character, only members starting with cur up to
            // one character past it are kept and sorted, so "X_Y3" keeps members beginning "X_Y";
            // otherwise dseq order stands.
            int i = cur.indexOf("_");
            if(i>0 ){
                String firstStr = cur.substring(0,i+2);
                mlist = mlist.stream().filter(t->t.startsWith(firstStr)).sorted().collect(Collectors.toList());
            }
            // Guards the get(0) and get(c) lookups below by raising a localized business error
            // when no member is left.
            if (CollectionUtils.isEmpty(mlist)){
                throw new KDBizException(ResManager.loadKDString("当前维度成员不支持偏移。","DmPeriodAndFyUtil_0",
                        "epm-far-business"));
            }
            int index = mlist.indexOf(cur);
            int allsize = mlist.size();
            int c = index + (Integer) offset;
            if(c < 0) return mlist.get(0);
            if(c >= allsize) return mlist.get(allsize-1);
            return mlist.get(c);
        }
        // Any fyorperiod other than "FY" or "P" returns cur unchanged.
        return cur;
    }

}
