package com.norberia.presentation.workingset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pages through a collection of entries. Segments are zero-based internally, and page numbers
 * shown to users are one-based.
 */
public abstract class BaseWorkingSet
	{

  protected Collection workingSetEntries;
  protected int displayedSetSize; //This is how many to display per page.
  protected int currentSegment;
  private int currentEntryPosition;

  public Collection getWorkingSetEntries()
	{
	return workingSetEntries;
	}

	public void setWorkingSetEntries(Collection workingSetEntries)
	{
	this.workingSetEntries = workingSetEntries;
	}

  private final int getDisplayedSetSize()
	{
	return displayedSetSize;
	}

	public void setDisplayedSetSize(int displayedSetSize)
	{
	this.displayedSetSize = displayedSetSize;
	}

  private final int getCurrentSegment()
	{
	return currentSegment;
	}

  private final void setCurrentSegment(int currentSegment)
	{
	this.currentSegment = currentSegment;
	}

	/**
	 * Method to determine how many regions of this working set exist, based on
   * the total number of workingSetEntries and size of a segment in this working set.
   * 
	 * @return int. The segment count for this working set.
	 */
  private final int getSegmentCount()
	{
	Collection workingSetEntries = this.getWorkingSetEntries();
	int entryCount = (workingSetEntries != null) ? workingSetEntries.size() : 0;
	// There is always at least one segment, even for an empty or null collection.
	if (entryCount <= this.getDisplayedSetSize())
		return 1; // Cannot be 0!
	else
	 {
	 // This is ceiling division. For example, 23 entries at 10 per page gives 2 whole segments
	 // plus 1 partial, so 3.
	 int numberOfWholeSegments = (entryCount / this.getDisplayedSetSize());
	 /**
		* Next, we take any whole segments and tack that onto 1 for the current
		* user view of that working set.
		*/
	 return numberOfWholeSegments + ((entryCount % this.getDisplayedSetSize() == 0) ? 0 : 1);
	 }  
	}

	/**
	 * This obviously moves the user forward to the "next screen" of results.
	 */
	public void incrementSegment()
	{
	// Stops at the last segment rather than wrapping around.
	if (this.getCurrentSegment() < (this.getSegmentCount() - 1))
		this.setCurrentSegment(this.currentSegment + 1);
	}

	/**
	 * Reverses "flow" a segment (screen)
	 */
	public void decrementSegment()
	{
	if (this.getCurrentSegment() > 0)
		this.setCurrentSegment(this.currentSegment - 1);
	}

  public void setToLastSegment()
	{
	this.currentSegment = (this.getSegmentCount() - 1);
	}

  public void setToFirstSegment()
	{
	this.currentSegment = 0;
	}

	public void setToPageSegement(int pageNumber)
	{
	// Converts a one-based page number to a zero-based segment, so page 1 becomes segment 0.
	pageNumber--;
	this.setCurrentSegment(pageNumber);
	}

  protected Collection getWorkingSetEntriesForSegment(int segmentNumber)
	{
	// Convert the zero-based segment to a numerical starting position skipping
	// segmentNumber "chunks" of displayed workingSetEntries, then gather one chunk.
	Collection gatheredEntries =  new ArrayList();
	// With 10 per page, segment 2 starts at index 20.
	int startingPosition = (segmentNumber * this.getDisplayedSetSize());
	List entries = (this.getWorkingSetEntries() == null) ? null : this.getEntryList();
  if ((entries == null) || entries.isEmpty())
		return gatheredEntries;
	int ctr = 0;
	for (int i=startingPosition; (i<this.getWorkingSetEntries().size()) && (ctr<this.getDisplayedSetSize()); i++)
	 {
   Object nextEntry = entries.get(i);
	 // Null entries are skipped and not counted. A page containing nulls keeps drawing later
	 // entries until it holds displayedSetSize entries or the list ends.
	 if (nextEntry!=null)
	   {
	   gatheredEntries.add(nextEntry);
	   ctr++;
	   }
	 }
	return gatheredEntries;
	}

  protected Collection getWorkingSetEntriesForCurrentSegment()
	{
	return this.getWorkingSetEntriesForSegment(this.getCurrentSegment());
	}

	public abstract Collection getDetailsForCurrentSegment();

	public int getCurrentPageNumber()
	{
	// This one is zero based, so need to increment its value to indicate
	// a more intuitive page number.
	return (this.getCurrentSegment() + 1);
	}

  public int getPageCount()
	{
	return (this.getSegmentCount());
	}

  private final int getCurrentEntryPosition()
	{
	return currentEntryPosition;
	}

	public void setCurrentEntryPosition(int currentEntryPosition)
	{
	this.currentEntryPosition = currentEntryPosition;
	}

  private final int getElementCount()
	{
	return this.getWorkingSetEntries().size();
	}

  public int calcIncrementedCurrentEntryPosition()
	{
	// Clamped to the last index. The result is only returned, so the caller must pass it to
	// setCurrentEntryPosition for it to take effect.
	if (this.getCurrentEntryPosition() < (this.getElementCount() - 1))
	 {
	 return currentEntryPosition + 1;
	 }
	else 
		return currentEntryPosition;
	}

  public int calcDecrementedCurrentEntryPosition()
	{
	if (this.getCurrentEntryPosition() > 0)
	 {
	 return currentEntryPosition - 1;
	 }
	else
		return currentEntryPosition;
	}

	public Object getElementAt(int pos)
	{
	return this.getEntryList().get(pos);
	}

  /** The entries by position: a list as it is, any other collection copied. */
  private final List getEntryList()
	{
	Collection entries = this.getWorkingSetEntries();
	// A copy follows the collection's iteration order and is rebuilt on every call.
	return (entries instanceof List) ? (List) entries : new ArrayList(entries);
	}

  private final void initFields()
	 {
	 // Starts with an empty list on the first segment and entry, so the size-based methods have a
	 // collection to work on.
	 this.workingSetEntries = new ArrayList();
	 this.currentSegment = 0;
	 this.currentEntryPosition = 0;
	 }

    /**
     * _workingSetSize is the number of entries shown per page.
     */
    public BaseWorkingSet(int _workingSetSize)
	 {
	 this.initFields();
   this.setDisplayedSetSize(_workingSetSize);
	 }

	}
