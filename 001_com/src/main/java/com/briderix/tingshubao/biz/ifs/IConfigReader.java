/*
 * Reads the app's configuration into lists of beans: getTotalConfig yields top-level items, and
 * each item is passed back in to get its book list, update entries or top list, while book items
 * are looked up by book id.
 */
package com.briderix.tingshubao.biz.ifs;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.beans.CfgTotalItemBean;
import com.briderix.tingshubao.beans.CfgUpdateItemBean;
import com.briderix.tingshubao.exception.NeedUpdateException;

import java.util.ArrayList;

/**
 * Reads the config and returns the config values.
 */
public interface IConfigReader {

    public ArrayList<CfgTotalItemBean> getTotalConfig () throws NeedUpdateException;

    public ArrayList<CfgBookBean> getBookListConfig (CfgTotalItemBean totalItem);
    
    public ArrayList<CfgBookItemBean> getBookItemConfig(String bookId);
    
    public ArrayList<CfgUpdateItemBean> getUpdateConfig(CfgTotalItemBean totalItem);

    public ArrayList<CfgTopBean> getTopConfig(CfgTotalItemBean totalItem);

}
