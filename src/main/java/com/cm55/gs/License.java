/*
 * Holds a license record and moves it into and out of signed binary form. Category, constraint and
 * each slot's IP pattern are stored as enum ordinals, and their getters turn them back into
 * constants. sign serializes the record with MapCodec and signs those bytes, and save writes the
 * resulting Holder to a file. load and fromBytes decode a Holder, check its signature against the
 * embedded certificate's public key, and only then decode the license bytes. Missing base slots
 * are filled lazily with a single unlimited ANY slot.
 */
package com.cm55.gs;

import com.cm55.gs.db.util.MapCodec;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.ByteCodec;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ObjectUtil;
import com.cm55.util.FileUtils;
import com.cm55.util.codesign.Signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;

/**
 * ライセンス。
 * IPPatternは、ANYの場合には何でもOK、SAMEの場合、当IPラインでのMaxTerminalsまで同じIPのみ
 */
@Persistent
public class License implements Serializable {
  
  /** ライセンスカテゴリー */
  public enum LicenseCategory {
    /** 固定 */
    FIXED("固定無期限"),
    /** 有効期間あり */
    LIMITED("有効期間"),
    /** 試用期間あり */
    TRIAL("試用期間"),
    /** 猶予期間あり */
    MORATORIUM("猶予期間"),
    /** 常時無効 */
    INVALID("無効"),
    /** Dynamic Forever */
    DYNFOREVER("無期限")
    ;
    public final String desc;
    LicenseCategory(String desc) {
      this.desc = desc;
    }
  }
  
  /** 機能制限の種類 */
  public enum ConstraintKind {
    /** 機能制限なし */
    NONE("機能制限無し"),
    /** プリセット画面のみ */
    PRESET_ONLY("プリセット画面のみ");
    public final String desc;
    ConstraintKind(String desc) {
      this.desc = desc;
    }
  }
  
  /** ＩＰアドレス指定の種類 */
  public enum IpPattern {    
    /** 制限なし */
    ANY("無制限"),
    /** 同一 */
    SAME("同一IP"),
    ;   
    public final String desc;
    IpPattern(String desc) {this.desc = desc;}

    /**
     * Matches the constant name exactly and case-sensitively, returning null when nothing matches;
     * s must not be null.
     */
    public static IpPattern fromName(String s) {
      for (var v: values()) {
        if (s.equals(v.name())) return v;
      }
      return null;
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(License.class);
   
  private static final long serialVersionUID = 1L;

  /** 現在のバージョン */
  public static final int CURRENT_VERSION = 21;

  /** プロダクトＩＤ */
  private String productId;

  /** 発行日 */
  private EDate issuedDate;
  
  /** 更新回数 */
  private int updateNo;

  /** ライセンスカテゴリ、ordinal */
  private int category;

  /** 機能制限、ordinal */
  private int constraint;
  
  /** ユーザ */
  private String licensee;
  
  /** ユーザ住所 */
  private String address;
  
  /** ユーザ肩書 */
  private String userTitle;
  
  /** ライセンスのためのメモ */
  private String remarks;

  /** 期限日 */
  private EDate expireDate;
  
  /** 取得日時 */
  private ETimestamp acquiredTime;

  /** IP設定 */
  private BaseSlot[]baseSlots;
  
  /** ライセンス比較 */
  @Override
  public boolean equals(Object o) {
    // acquiredTime is left out, so licenses that differ only in when they were acquired are equal;
    // slots are compared pairwise in order.
    if (!(o instanceof License)) return false;
    License that = (License)o;
    boolean base =
        ObjectUtil.equals(productId, that.productId) &&
        ObjectUtil.equals(issuedDate, that.issuedDate) &&
        updateNo == that.updateNo &&
        category == that.category &&
        constraint == that.constraint &&
        ObjectUtil.equals(licensee, that.licensee) &&
        ObjectUtil.equals(address, that.address) &&
        ObjectUtil.equals(userTitle, that.userTitle) &&
        ObjectUtil.equals(remarks, that.remarks) &&
        ObjectUtil.equals(expireDate, that.expireDate);
    if (!base) return false;
    if (baseSlots.length != that.baseSlots.length) return false;
    for (int i = 0; i < baseSlots.length; i++) {
      if (!baseSlots[i].equals(that.baseSlots[i])) return false;
    }
    return true;      
  }
  
  @Override
  public String toString() {
    var buf = new StringBuilder();
    buf.append("productId:" + productId+"\n");
    buf.append("issuedDate:" + issuedDate+"\n");
    buf.append("updateNo:" + updateNo+"\n");
    // Goes through the ordinal getters, so a stored ordinal outside its enum throws here.
    buf.append("category:" + getCategory().desc+"\n");
    buf.append("constraint:" + getConstraint().desc+"\n");
    buf.append("licensee:" + licensee+"\n");
    buf.append("address:" + address+"\n");
    buf.append("userTitle:" + userTitle+"\n");
    buf.append("remarks:" + remarks+"\n");
    buf.append("expireDate:" + expireDate+"\n");
    // Slot texts follow one another with no line break between them.
    for (var baseSlot: baseSlots) buf.append(baseSlot.toString());
    return buf.toString(); 
  }
  
  @Persistent
  public static class BaseSlot implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 適用される台数。０は無制限。 */
    private int maxTerminals;
    
    /**適用されるIPパターン */
    private int ipPattern;
    
    /**
     * Defaults to one terminal with the SAME pattern.
     */
    public BaseSlot() {this(1, IpPattern.SAME);}
    
    public BaseSlot(int maxTerminals, IpPattern ipPattern) {
      this.maxTerminals = maxTerminals;
      // Stored as an ordinal, so reordering the IpPattern constants changes the meaning of saved
      // slots.
      this.ipPattern = ipPattern.ordinal();
    }
    
    public void setMaxTerminals(int v) {maxTerminals = v;}
    public int getMaxTerminals() {return maxTerminals;}

    public void setIpPattern(IpPattern v) {ipPattern = v.ordinal();}
    /**
     * An ordinal outside IpPattern throws ArrayIndexOutOfBoundsException.
     */
    public IpPattern getIpPattern() {return IpPattern.values()[ipPattern];}
    
    @Override public boolean equals(Object o) {
      if (!(o instanceof BaseSlot)) return false;
      var that = (BaseSlot)o;
      if (maxTerminals != that.maxTerminals) return false;
      if (ipPattern != that.ipPattern) return false;
      return true;
    }
    
    @Override
    public String toString() {
      var buf = new StringBuilder();
      buf.append("端末数：");
      if (maxTerminals == 0) {
        buf.append("制限無し");
      } else {
        buf.append(maxTerminals + " 個以内");
      }
      buf.append("、");
      buf.append("IPアドレス：" + getIpPattern().desc);
      return buf.toString();
    }
  }


  /**
   * Fields not passed in keep their defaults: constraint ordinal 0 (NONE), updateNo 0, and null
   * product ID, dates and user title. baseSlots may be null until ensureBaseSlots fills it.
   */
  public License(LicenseCategory category, String licensee, String address, String remarks, BaseSlot[]baseSlots) {
    this.category = category.ordinal();
    this.licensee = licensee;
    this.address = address;
    this.remarks = remarks;
    this.baseSlots = baseSlots;
  }
  
  
  public void setAcquiredTime(ETimestamp v) {acquiredTime = v;}
  public ETimestamp getAcquiredTime() {return acquiredTime;}
  
  /**
   * Indexes values() with the stored ordinal, so the constants must keep their order for saved
   * licenses to read back the same.
   */
  public LicenseCategory getCategory() {return LicenseCategory.values()[category];}
  
  public String getLicensee() {return licensee;}
  
  public String getAddress() {return address;}
  
  public String getRemarks() {return remarks;}

  public void setUserTitle(String v) {userTitle = v;}
  public String getUserTitle() {return userTitle;}
  public String getUserTitleOrDash() {return userTitle == null? "----" : userTitle;}
  
  public void setUpdateNo(int v) {updateNo = v;}
  public int getUpdateNo() {return this.updateNo;}
  
  public void setProductId(String v) {productId = v;}
  public String getProductId() {return productId;}
  
  public void setIssuedDate(EDate v) {issuedDate = v;}
  public EDate getIssuedDate() {return issuedDate;}

  public String getProductIdWithDate() {
    // Without a product ID the dash placeholder is returned, even if an issued date is set.
    if (productId == null) return "----";
    return productId +"（発行日：" + issuedDate + "）";
  }
  
  public void setConstraint(ConstraintKind v) {constraint = v.ordinal();}
  public ConstraintKind getConstraint() {return ConstraintKind.values()[constraint];}
  
  public void setExpireDate(EDate d) {this.expireDate = d;}
  public EDate getExpireDate() {return this.expireDate;}
  public String getExpireDateText() {
    if (expireDate == null) return "期限日無し"; 
    return this.expireDate.toString();
  }
  
  public int getBaseSlotCount() {
    ensureBaseSlots();
    return baseSlots.length;
  }
  
  public BaseSlot getBaseSlot(int index) {
    ensureBaseSlots();
    // An out-of-range index returns null rather than throwing.
    if (index < 0 || index >= baseSlots.length) return null;
    return baseSlots[index];
  }
  
  private void ensureBaseSlots() {
    // Fills a null baseSlots with one slot of 0 terminals, meaning no limit, and the ANY pattern;
    // an empty array is kept as it is.
    if (baseSlots != null) return;
    // ０（＝全て）端末数で、ＡＮＹ
    baseSlots = new BaseSlot[]{new BaseSlot(0, IpPattern.ANY)};
  }
  
  /** 無効なライセンスを得る */
  public static License createInvalid() {
    // Uses category INVALID with one slot that allows a single terminal from any IP.
    return new License(
        LicenseCategory.INVALID, "----", "----", "ライセンス無効のため、１端末のみのご利用になります",
        new BaseSlot[] {new BaseSlot(1, IpPattern.ANY)}); 
  }
  
  /**
   * ライセンスをくるむ。まさにライセンスのバイナリイメージと、署名である
   *
   */
  @Persistent
  public static class Holder implements Serializable {
    private static final long serialVersionUID = 1L;
    public byte[]license;
    public byte[]signature;
    
    @Override
    public String toString() {
      // Both arrays must be set, since their lengths are read.
      return "license:" + license.length +", signature:" + signature.length;
    }
  }
  
  /** 秘密鍵で署名をしたライセンスをファイルに書き込む */
  public static void save(License license, PrivateKey privateKey, File file) throws Exception {
    // The Holder is built before the file is opened, so a signing failure leaves the file
    // untouched; the stream is closed even if the write fails.
    var holder = sign(license, privateKey);
    var out = new FileOutputStream(file);
    try {
      out.write(MapCodec.serializeToBytes(holder));
    } finally {
      out.close();
    }
  }

  /** 署名する */
  public static Holder sign(License license, PrivateKey privateKey) throws Exception {
    var holder = new Holder();
    // The signature covers exactly these serialized bytes, so any change to the license after this
    // point needs a new signature.
    holder.license = MapCodec.serializeToBytes(license);
    holder.signature = Signer.sign(holder.license, privateKey);
    return holder;
  }
  
  /** ファイルからライセンスを読み込む */
  public static License load(File file) throws Exception {
    if (log.isTraceEnabled()) log.trace("loadFromFile " + file);
    // Reads the file's bytes through FileUtils and leaves decoding and verification to fromBytes.
    var bytes = FileUtils.readFileBytes(file, 100000);
    return fromBytes(bytes);
  }

  public static License fromBytes(byte[]bytes) throws Exception {
    
    // Every failure, from missing bytes to a failed signature check, ends in IOException rather
    // than a null result.
    if (bytes == null)  throw new IOException("No content or broken");
    if (log.isTraceEnabled()) log.trace(bytes.length + " bytes");
    
    // The outer bytes must decode to a Holder; the cast throws ClassCastException if they decode
    // to something else.
    var holder = (Holder)ByteCodec.deserialize(bytes);
    if (holder == null) throw new IOException("No content or broken");
    if (log.isTraceEnabled()) log.trace(("holder:" + holder));
    
    // Verifies
    var matched=
        Signer.verify(holder.license, holder.signature, EmbeddedCertificate.getCertificate().getPublicKey());
    if (!matched) throw new IOException("signature not matched");
    
    // License bytes are decoded only after their signature matches.
    var result = (License)ByteCodec.deserialize(holder.license);
    if (result == null) throw new IOException("Could not decode");
    if (log.isTraceEnabled()) log.trace("result:" + result);
    return result;
    
  }

  

}
