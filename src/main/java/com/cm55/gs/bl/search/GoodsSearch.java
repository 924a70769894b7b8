/*
 * Finds Goods IDs. Input that is all digits after width conversion is tried in turn as an in-store
 * code, as a non-PLU code, as a JAN, and as a plain goods code, and every hit is merged into one
 * set. Any other input goes to the name index over the Goods table. The InstoreJan settings are
 * loaded from the session on first use and then kept.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

public class GoodsSearch extends Searcher<Goods> {
  private static final Logger LOG7 = LoggerFactory.getLogger(GoodsSearch.class);
  
  private InstoreJan instoreJan;
  
  public GoodsSearch(Session session) {
    super(session, Goods.class);
  }
  
  private InstoreJan getInstoreJan() {
    // Loaded on first use and kept for the life of this searcher, so the settings are not read
    // from the session again.
    if (instoreJan == null) instoreJan = InstoreJan.load(session);
    return instoreJan;
  }
  
  @Override
  protected Set<Long> findIds(ProgressInfo info, String text) {
    
    if (LOG7.isTraceEnabled()) LOG7.trace("doSearch:" + text);
    // 数字のみが入力された場合
    String digits = extractDigitsOnly(text);
    if (digits != null) {
      
      // 該当するアイテムをいれるSet
      Set<Long> goodsIds = new HashSet<>();

      Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
      
      // インストア用JANとしてコードに変換する
      Integer code;
      Goods found;
      
      // A null code skips this lookup. The non-PLU check below runs either way, so both layouts
      // can add hits for the same digits.
      code = getInstoreJan().getGoodsHeadAccessor().parseCode(digits);
      if (LOG7.isTraceEnabled()) LOG7.trace("search by code:" + code);
      if (code != null) {
        if (LOG7.isTraceEnabled()) LOG7.trace("found as instore");
        found = goodsStore.findByCodeFiltered(code, false);
        if (found != null) goodsIds.add(found.f_id);
      }
      
      code = getInstoreJan().getNonpluHeadAccessor().parseCode(digits);
      if (code != null) {
        if (LOG7.isTraceEnabled()) LOG7.trace("found as NON-PLU");
        found = goodsStore.findByCodeFiltered(code, false);
        if (found != null) goodsIds.add(found.f_id);
      }
      
      // 従来通りJANとして
      for (Goods goods: goodsStore.findByJan(digits)) {
        if (LOG7.isTraceEnabled()) LOG7.trace("found as JAN");
        goodsIds.add(goods.f_id);
      }
      
      // 順にint変換してコード。但し失敗してもエスカレートはさせない
      try {
        if (LOG7.isTraceEnabled()) LOG7.trace("find as code");
        // A value beyond int range makes parseInt throw, and a code with no goods makes the f_id
        // access fail. Both are caught, so only this lookup is skipped and the hits found earlier
        // are kept.
        goodsIds.add(goodsStore.findByCodeFiltered(Integer.parseInt(digits), false).f_id);
      } catch (Exception ex) {}
      return goodsIds;
    }
    if (LOG7.isTraceEnabled()) LOG7.trace("find as name");
    // インデックス検索
    NameIndex.NameIndexStore nameIndexStore = (NameIndex.NameIndexStore) session.getRelated(NameIndex.class);
    // This calls searchTargets directly with one table number rather than going through
    // IndexSearch.
    return nameIndexStore.searchTargets(null, text, TableMapping.getMapping(Goods.class).getTableNumber());
  }  
}
