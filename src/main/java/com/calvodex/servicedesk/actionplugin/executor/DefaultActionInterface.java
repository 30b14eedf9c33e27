package com.calvodex.servicedesk.actionplugin.executor;

/**
 * Base of the product's own action classes; each supplies execute.
 */
public abstract class DefaultActionInterface implements ActionInterface {
}
