package com.talvatia.pay.saas.setting.model;

/**
 * Base of the settings groups that SSAppConfig keeps. Each subclass is a plain bean whose
 * non-static, non-transient fields are stored as JSON, so a field added later starts from its
 * declared default when an older stored copy is read back.
 */
public abstract class BaseConfig {
}
