/*
 * Supplies Spring with one SimpleLicenseService, built from the plugin settings license store, the
 * product's plugin key and build date, and the public key from KeyProvider. Because isSingleton
 * returns true, Spring keeps the object created by the first getObject call.
 */
package com.k15t.scroll.acrolinx.services.license.impl;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.license.KeyProvider;
import com.k15t.vsl.base.SimpleLicenseService;
import com.k15t.vsl.confluence.ConfluenceLicenseServiceFactory;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimpleLicenseServiceFactoryBean implements FactoryBean<SimpleLicenseService> {
    @Autowired
    private PluginSettingsFactory pluginSettingsFactory;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Override
    public SimpleLicenseService getObject() {
        // parse a dummy document so dom4j is initialized before the license service is created
        try {
            // The parsed result is discarded; this call only makes dom4j initialize. A
            // DocumentException is rethrown unchecked, so creating the bean fails rather than
            // producing a service.
            DocumentHelper.parseText("<initialize/>");
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }

        return ConfluenceLicenseServiceFactory.withPluginSettingsLicenseStore(pluginSettingsFactory, scrollProductInfoProvider.getPluginKey(), scrollProductInfoProvider.getBuildDate(), KeyProvider.getPublicKey());
    }

    @Override
    public Class<?> getObjectType() {
        return SimpleLicenseService.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
