/*
 * Pages through a working set of the integers 0 to count minus 1 using the base class. Pages are
 * numbered from one, and the page number stays within one and the page count. The subclass returns
 * a page's entries as its details, so each assertion shows which entries a page holds. Entry
 * positions are moved separately from pages and stay within the entry range.
 */
package com.norberia.presentation.workingset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class BaseWorkingSetTest {

    /** A caller's working set: the details of a page are its entries. */
    static class NumberWorkingSet extends BaseWorkingSet {
        NumberWorkingSet(int count, int pageSize) {
            super(pageSize);
            ArrayList entries = new ArrayList();
            for (int i = 0; i < count; i++)
                entries.add(Integer.valueOf(i));
            // Entries are set right after super fixes the page size, so they are in place before
            // any paging call.
            setWorkingSetEntries(entries);
        }

        public Collection getDetailsForCurrentSegment() {
            return getWorkingSetEntriesForCurrentSegment();
        }
    }

    @Test
    void pagesThroughTheEntries() {
        NumberWorkingSet set = new NumberWorkingSet(25, 10);
        // 25 entries at 10 per page make three pages, the last holding 20 to 24.
        assertEquals(3, set.getPageCount());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), set.getDetailsForCurrentSegment());

        set.incrementSegment();
        assertEquals(2, set.getCurrentPageNumber());
        set.setToLastSegment();
        assertEquals(3, set.getCurrentPageNumber());
        assertEquals(List.of(20, 21, 22, 23, 24), set.getDetailsForCurrentSegment());
        // Incrementing past the last page leaves the set on page 3.
        set.incrementSegment();
        assertEquals(3, set.getCurrentPageNumber());

        // setToPageSegement takes a one-based page number, so page 2 starts at entry 10.
        set.setToPageSegement(2);
        assertEquals(10, set.getDetailsForCurrentSegment().iterator().next());
        // Two decrements from page 2 stop at page 1 instead of going below it.
        set.decrementSegment();
        set.decrementSegment();
        assertEquals(1, set.getCurrentPageNumber());
        set.setToLastSegment();
        set.setToFirstSegment();
        assertEquals(1, set.getCurrentPageNumber());
    }

    @Test
    void aCountThatDividesEvenlyHasNoEmptyLastPage() {
        NumberWorkingSet set = new NumberWorkingSet(20, 10);
        // 20 entries at 10 per page give exactly two pages, with no empty third page.
        assertEquals(2, set.getPageCount());
        set.setToLastSegment();
        assertEquals(List.of(10, 11, 12, 13, 14, 15, 16, 17, 18, 19), set.getDetailsForCurrentSegment());
        set.incrementSegment();
        assertEquals(2, set.getCurrentPageNumber());
    }

    @Test
    void fewOrNoEntriesMakeOnePage() {
        assertEquals(1, new NumberWorkingSet(10, 10).getPageCount());
        NumberWorkingSet empty = new NumberWorkingSet(0, 10);
        // Zero entries still count as one page, and its details are empty.
        assertEquals(1, empty.getPageCount());
        assertEquals(List.of(), empty.getDetailsForCurrentSegment());
    }

    @Test
    void entryPositionsStayWithinTheEntries() {
        NumberWorkingSet set = new NumberWorkingSet(20, 10);
        // From position 0, incrementing gives 1 and decrementing stays at 0; from 19, the last of
        // 20 entries, incrementing stays at 19.
        assertEquals(1, set.calcIncrementedCurrentEntryPosition());
        assertEquals(0, set.calcDecrementedCurrentEntryPosition());
        set.setCurrentEntryPosition(19);
        assertEquals(19, set.calcIncrementedCurrentEntryPosition());
        assertEquals(18, set.calcDecrementedCurrentEntryPosition());
        // getElementAt indexes the entries from zero, so index 7 holds 7.
        assertEquals(7, set.getElementAt(7));
    }

    @Test
    void entriesMayBeAnyCollection() {
        NumberWorkingSet set = new NumberWorkingSet(0, 2);
        // A LinkedHashSet keeps insertion order, so with two per page the last page of a, b, c
        // holds only c, and index 1 is b.
        set.setWorkingSetEntries(new LinkedHashSet(List.of("a", "b", "c")));
        set.setToLastSegment();
        assertEquals(List.of("c"), set.getDetailsForCurrentSegment());
        assertEquals("b", set.getElementAt(1));
    }
}
