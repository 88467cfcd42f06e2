package com.k15t.scroll.acrolinx.ui;

import com.k15t.spark.base.MessageBundleProvider;

import java.util.Locale;

/**
 * Serves the message bundle of another provider as a script that sets the JavaScript variable
 * {@link #VARIABLE_NAME}, which the plugin's apps read their texts from.
 */
public class JsVariableMessageBundleProvider implements MessageBundleProvider {

    public static final String VARIABLE_NAME = "acrolinxMessages";

    private final MessageBundleProvider messageBundleProvider;

    public JsVariableMessageBundleProvider(MessageBundleProvider messageBundleProvider) {
        this.messageBundleProvider = messageBundleProvider;
    }

    @Override
    public String getBundle(Locale locale) {
        return "var " + VARIABLE_NAME + " = " + messageBundleProvider.getBundle(locale) + ";\n";
    }
}
