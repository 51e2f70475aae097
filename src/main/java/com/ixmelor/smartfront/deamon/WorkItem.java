package com.ixmelor.smartfront.deamon;

import java.io.Serializable;
import java.util.List;

/**
 * A work item as the OA service describes it: the flow instance, the current step, the groups of
 * columns to show (each "columns" group holds "column" entries, each column holds "element"
 * entries) and the functions the user may call on it.
 */
public class WorkItem implements Serializable {

	private static final long serialVersionUID = 6921003386049541547L;

	private List<Father> columnsList;
	private List<Father> functionList;
	private String flowInstaceId;
	private String step;

	public List<Father> getColumnsList() {
		return columnsList;
	}

	public void setColumnsList(List<Father> columnsList) {
		this.columnsList = columnsList;
	}

	public List<Father> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<Father> functionList) {
		this.functionList = functionList;
	}

	public String getFlowInstaceId() {
		return flowInstaceId;
	}

	public void setFlowInstaceId(String flowInstaceId) {
		this.flowInstaceId = flowInstaceId;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	/**
	 * One node of the work item: a columns group, a column, an element or a function. The
	 * attributes are those of the XML tag, the text is the tag's text and the children are the
	 * nested nodes (columns of a group, elements of a column).
	 */
	public static class Father extends Attribute implements Serializable {

		private static final long serialVersionUID = -8719623125385126740L;

		private List<Father> columns;

		public Father() {
		}

		public Father(String name, String id, String type, String visiable,
				String rw, String encode, String extend) {
			super(name, id, type, visiable, rw, encode, extend);
		}

		public List<Father> getColumns() {
			return columns;
		}

		public void setColumns(List<Father> columns) {
			this.columns = columns;
		}
	}
}
