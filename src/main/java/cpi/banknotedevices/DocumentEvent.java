package cpi.banknotedevices;

/**
 * <p>An enumeration describing how a document left the device.</p>
 */
public enum DocumentEvent
{
	/** <p>Document was dispensed.</p> */
	DISPENSED,
	/** <p>Document was escrowed.</p> */
	ESCROWED,
	/** <p>Document was rejected.</p> */
	REJECTED,
	/** <p>Document was retrieved.</p> */
	RETRIEVED,
	/** <p>Document was returned.</p> */
	RETURNED,
	/** <p>Document was stacked.</p> */
	STACKED
};
