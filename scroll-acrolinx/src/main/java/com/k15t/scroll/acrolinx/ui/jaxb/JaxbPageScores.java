package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * The pages of a space the user may view, and how many pages are hidden from the user.
 */
@AllArgsConstructor
public class JaxbPageScores {

    public List<JaxbPageCheckState> pages;
    public int restrictedPages;
}
