/*
 * Turns a signed list of license lines received from the server into a License, and keeps those
 * lines so the entity can be persisted and rebuilt later. The constructors store the lines and
 * call loadLicense. loadLicense checks the signature, parses the lines into a config tree, applies
 * the expiry and grace-period rules and fills in a License. The License field is transient, so
 * after the entity is read back from storage getLicense rebuilds it from the stored lines using
 * the current date, and expiry is judged again at that point.
 */
package com.cm55.gs.lic;

import com.cm55.gs.License;
import com.cm55.gs.License.BaseSlot;
import com.cm55.gs.License.ConstraintKind;
import com.cm55.gs.License.IpPattern;
import com.cm55.gs.License.LicenseCategory;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.gs.lic.client.ConfigNode;
import com.cm55.gs.lic.client.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 動的ライセンスを表すエンティティ。サーバーから受け取った値を内部に抱える。
 * 
 */
@Persistent
public class DynLicense implements Serializable { 

    private static final Logger log = LoggerFactory.getLogger(DynLicense.class);
    
    private static final long serialVersionUID = 1L;

    public DynLicense(Response res) {
      // Uses the current date as the day that expiry is judged against.
      this(res, new EDate());
    }
    
    DynLicense(Response res, EDate today) {
        // Only the raw signed lines are kept. Everything in the License is derived from them, so
        // the persisted form is just the signed text.
        lines = res.getLines();
        loadLicense(today);
    }
        
    public License getLicense() {
      if (license == null) loadLicense(new EDate());
      return license;
    }
    
      public static final String PRODUCT_ID_KEY = "productId";

      public static final String ISSUED_DATE_KEY = "issuedDate";

      public static final String NAME_KEY = "name";

      public static final String ADDRESS_KEY = "address";

      public static final String REMARKS_KEY = "remarks";

      public static final String EXPIRE_DATE_KEY = "expireDate";

      public static final String CATEGORY_KEY = "category";

      public static final String UPDATE_NO_KEY = "updateNo";

      public static final String USER_TITLE_KEY = "userTitle";

      public static final String BASE_KEY = "base";

      public static final String MAX_TERMS_KEY = "maxTerms";

      public static final String IP_PATTERN_KEY = "ipPattern";

      public static final String CONSTRAINT_KEY = "constraint";

      public static final String NONE_VALUE = "NONE";

      public static final String PRESET_ONLY_VALUE = "PRESET_ONLY";

    void loadLicense(EDate today) {
      
      if (log.isTraceEnabled()) {
        log.trace("ensure " + today);
        for (String s: lines) {
          log.trace(" " + s);
        }
      }
      
        try {
            // A false verification and any exception during verification both land in the catch.
            // The caller therefore always sees the "署名検証エラーです" message when the signature does not
            // check out.
            if (!LicenseSignature.verify(lines)) throw new IllegalArgumentException("署名が正しくありません");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("署名検証エラーです");
        }
        Response res = new Response(lines);
        ConfigNode ext = res.toConfigTree();
        String name = ext.getString(NAME_KEY, true);
        String address = ext.getString(ADDRESS_KEY, true);
        EDate expireDate = ext.getDate(EXPIRE_DATE_KEY, true);
        String remarks = ext.getString(REMARKS_KEY, false);
        String categoryName = ext.getString(CATEGORY_KEY, false);
        LicenseCategory category = null;
        // A missing category is treated as LIMITED.
        if (categoryName == null) {
            categoryName = LicenseCategory.LIMITED.name();
        }
        for (LicenseCategory cat : LicenseCategory.values()) {
            if (cat.name().equals(categoryName)) {
                category = cat;
                break;
            }
        }
        if (category == null) {
            throw new IllegalArgumentException("カテゴリが指定されていません");
        }
        switch (category) {
        case LIMITED:
        case TRIAL:
            // An expired LIMITED or TRIAL license gets 21 more days as MORATORIUM. If it expired
            // 10 days before today, the new expiry is 11 days after today. If it expired 25 days
            // before, the new expiry is 4 days before today, so an invalid license is set and the
            // remaining lines are not read.
            if (expireDate.compareTo(today) < 0) {
                expireDate = expireDate.plusDays(21);
                category = LicenseCategory.MORATORIUM;
                if (expireDate.compareTo(today) < 0) {
                    license = License.createInvalid();
                    return;
                }
            }
            break;
        case DYNFOREVER:
            // DYNFOREVER never expires, so the expiry is cleared.
            expireDate = null;
            break;
        default:
            // Any other category is rejected, including MORATORIUM or FIXED if either arrives in
            // the lines.
            throw new IllegalArgumentException("カテゴリの値が異常です");
        }

        List<BaseSlot> baseSlotList = new ArrayList<BaseSlot>();
        ConfigNode baseMap = ext.getSubtree(BASE_KEY, false);
        if (baseMap != null) {
            // Base keys are slot indexes, and the list is padded with default slots up to each
            // index. For example, keys "0" and "2" give three slots, with slot 1 left at its
            // defaults. A non-numeric key makes parseInt throw NumberFormatException.
            for (String baseNo : baseMap.getKeys()) {
                int number = Integer.parseInt(baseNo);
                ConfigNode oneBase = baseMap.getSubtree(baseNo, true);
                while (baseSlotList.size() < number + 1) {
                    baseSlotList.add(new BaseSlot());
                }
                BaseSlot baseSlot = baseSlotList.get(number);
                Integer maxTerms = oneBase.getInt(MAX_TERMS_KEY, false);
                if (maxTerms != null) {
                    baseSlot.setMaxTerminals(maxTerms);
                }
                String ipPattern = oneBase.getString(IP_PATTERN_KEY, false);
                if (ipPattern != null) {
                    baseSlot.setIpPattern(IpPattern.fromName(ipPattern));
                }
            }
        }

        ext.getKeys();

        license = new License(category, name, address, remarks, baseSlotList.toArray(new BaseSlot[0]));
        // acquiredTime is set when the entity is created and is persisted with it, so a rebuilt
        // License keeps the original acquisition time.
        license.setAcquiredTime(acquiredTime);
        license.setExpireDate(expireDate);
        license.setProductId(ext.getString(PRODUCT_ID_KEY, true));
        license.setIssuedDate(ext.getDate(ISSUED_DATE_KEY, true));
        license.setUpdateNo(ext.getInt(UPDATE_NO_KEY, true));
        license.setUserTitle(ext.getString(USER_TITLE_KEY, false));
        String constraintName = ext.getString(CONSTRAINT_KEY, false);
        if (constraintName !=null) {
            ConstraintKind constraint = null;
            // An unknown constraint name throws. An absent one leaves the License's constraint as
            // the constructor set it.
            for (ConstraintKind candidate: ConstraintKind.values()) {
                if (constraintName.equals(candidate.name())) {
                    constraint = candidate;
                    break;
                }
            }
            if (constraint == null) throw new IllegalArgumentException("制約値が異常です");
            license.setConstraint(constraint);
        }
        return;
    }

    /** サーバから読み込んだ値。署名つき */
    private List<String> lines;

    /** このライセンスを取得したときの時刻。*/
    private ETimestamp acquiredTime = new ETimestamp();

    private transient License license;
}
