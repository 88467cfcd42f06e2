package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * The check results of a score update, for the pages the user may view.
 */
@NoArgsConstructor
@AllArgsConstructor
public class JaxbScoreUpdates {

    public List<JaxbAcrolinxCheckResult> results;
}
