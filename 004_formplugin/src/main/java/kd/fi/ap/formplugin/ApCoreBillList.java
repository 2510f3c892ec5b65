package kd.fi.ap.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 应付核心单据（财务应付单、暂估应付单、收票单）列表插件的公共基类
 */
public abstract class ApCoreBillList extends AbstractListPlugin {
}
