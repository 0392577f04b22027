/*
 * Turns parsed SQL conditions on Asana tables into request parameters, then builds the request
 * from endpoint templates. addCondition and its helpers fill the inherited params map with
 * FilterParam entries and return false for conditions they do not turn into parameters.
 * handleExpression moves some Tasks conditions into the Where phase as pending filters. build
 * picks the templates; for SELECT, prepareSelect adds default workspace or project filters, checks
 * required filters, and adds the limit and opt_fields before buildRequest runs. The setters and
 * applyLimit must run before build, because prepareSelect reads the flags, default ids and limit
 * they set.
 */
package BriveTec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class AsanaTableQuery extends TableQuery {

	/**
	 * Set when a typeahead name search, a Projects Archived condition or a timestamp lower bound
	 * is pushed into the request; read through isSearchActive.
	 */
	private boolean searchActive = false;
	/**
	 * When set, WorkspaceId conditions on Tasks are not sent and addCondition reports them as not
	 * handled.
	 */
	private boolean skipWorkspaceFilter = false;
	/**
	 * Switches to the fixed typeahead endpoint, where only name and WorkspaceId equality
	 * conditions are accepted and the page size key is count instead of limit.
	 */
	private boolean typeahead = false;

	private boolean includeCustomFields ;
	/**
	 * Becomes true once handleExpression sees a Tasks expression while searchText is non-empty;
	 * after that, ModifiedAt conditions on a Tasks SELECT are deferred.
	 */
	private boolean searchFiltered = false;
	/**
	 * Default project and workspace ids, used by build and prepareSelect when no condition
	 * supplied the matching parameter.
	 */
	private String projectGid;
	private String workspaceGid;
	private String  searchText = "";
	/**
	 * Selected columns, captured in build just before prepareSelect walks them to build
	 * opt_fields.
	 */
	private ItemList<SelectedColumn> columns;
	/**
	 * Row cap set by applyLimit; values of 100 or more are sent as defaultLimit.
	 */
	private int limit = 100;
    /**
     * Tasks columns whose conditions compete for the single primary filter allowed by
     * addCondition.
     */
    public static String[]  filterableColumns = {"Id", "Assignee", "ProjectId", "WorkspaceId", "UserTaskListId", "TagId", "SectionId"};
	public static String defaultLimit = "100";
	
	/**
	 * Setup filter on an Asana request
	 * @return true if successful, false otherwise
	 * @throws QueryException
	 */
	@Override
	public boolean addCondition(Operator operator, Operand column,Operand compareToColumn, boolean isHaving) throws QueryException {
		// Starts as handled, and each branch below clears it when the condition cannot become a
		// request parameter; HAVING conditions are never sent.
		boolean isValid = true;
		if(isHaving){
			isValid = false;
		} else if (typeahead) {
			// Typeahead accepts only a name search, stored as query (EQUAL or a plain prefix
			// LIKE), or WorkspaceId equality; anything else is refused before the table rules
			// below run.
			StringBuilder queryText  = new StringBuilder();
			if (TextUtil.textEquals(column.text.toLowerCase(), "name") && appendSearchValue(operator, compareToColumn, queryText)) {
				searchActive = true;
				putParam(column.columnInfo,"query", queryText.toString());
			} else if (TextUtil.textEquals(column.columnInfo.getName().toLowerCase(), "workspaceid") && operator == Operator.EQUAL){
				putParam(column.columnInfo,"workspaceid", compareToColumn.text);
			} else {
				isValid = false;
			}
			return isValid;
		}
		boolean pushDownFilter = true;
		// Archived on Projects marks the query as a search but still goes through the generic
		// filter rules below.
		if(TextUtil.textEquals(tableName, "Projects")){
			if(TextUtil.textEquals(column.columnInfo.getName(), "Archived")){
				searchActive = true;
			}
		}
		if(TextUtil.textEquals(tableName, "Tasks") && TextUtil.textEquals(column.columnInfo.getName(), "WorkspaceId")){
			if(skipWorkspaceFilter) {
				pushDownFilter = false;
				isValid = false;
			}
		}
		// On Tasks only one primary filter is sent: once params holds project, id, tagid,
		// usertasklistid or section, any further filterable-column condition stays unsent. Because
		// && binds tighter than ||, an existing assignee only blocks a condition whose column text
		// is not workspace_gid, and an existing workspace only blocks one whose text is neither
		// assignee_gid nor projectid.
		if(pushDownFilter  && TextUtil.textEquals(tableName, "Tasks") && TextUtil.inArray(filterableColumns, column.columnInfo.getName())){
			if(params.size()> 0) {
				if(params.containsKey("project") || params.containsKey("id")  ||
						params.containsKey("tagid") || params.containsKey("usertasklistid") ||
						params.containsKey("section") ||
						params.containsKey("assignee") && !TextUtil.textEquals(column.text, "workspace_gid") ||
						params.containsKey("workspace") && !TextUtil.textEquals(column.text, "assignee_gid") && !TextUtil.textEquals(column.text, "projectid")
				) {
					pushDownFilter = false;
					isValid = false;
				}			
			}
		}
		if(pushDownFilter){
			// The request key for this column comes from its other:filtername property.
			String filterName = column.columnInfo.getProperty("other:filtername");
			// PremiumWorkspaceTasks accepts any operator listed in other:supportedoperators and
			// maps it through addFilterParams into range-style keys.
			if(TextUtil.textEquals(tableName, "PremiumWorkspaceTasks")){
				if(TextUtil.toBoolean(column.columnInfo.getProperty("other:filterable"),false) && QueryHelper.isOperatorSupported(column.columnInfo.getProperty("other:supportedoperators"),operator)){
					addFilterParams(operator, column, compareToColumn);
				} else {
					isValid = false;
				}
			} else if (TextUtil.toBoolean(column.columnInfo.getProperty("other:filterable"),false) && (operator == Operator.EQUAL)){
				if(QueryHelper.isOperatorSupported(column.columnInfo.getProperty("other:supportedoperators"),operator)) {
					String filterValue = compareToColumn.text;
					if(column.columnInfo.getDataType() == Types.TIMESTAMP) {
						filterValue = DateValue.parse(compareToColumn.text, false, true).format(AsanaEndpoints.timestampFormat);
					} else if(column.columnInfo.getDataType() == Types.DATE) {
						filterValue = DateValue.parse(compareToColumn.text, false, true).format(AsanaEndpoints.dateFormat);
					}
					putParam(column.columnInfo,filterName, filterValue);
				} else
					isValid = false;
			} else if(TextUtil.toBoolean(column.columnInfo.getProperty("other:filterable"),false) && (operator == Operator.BIGGER || operator == Operator.BIGGER_EQUAL) && column.columnInfo.getDataType() == Types.TIMESTAMP && !TextUtil.isNullOrEmpty(filterName)) {
					// A > or >= on a filterable timestamp with a filter name is sent as the start
					// of that day, keeps the original operator in the FilterParam, and marks the
					// query as a search.
					searchActive = true;
					DateValue d = DateValue.parse(compareToColumn.text, false, true).startOfDay();
					params.put(filterName,new FilterParam(filterName,d.format(AsanaEndpoints.timestampFormat), operator, column.columnInfo));
			} else if(TextUtil.textEquals(tableName,"SubTasks") && (operationType.equals(OperationType.DELETE) || operationType.equals(OperationType.UPDATE)) && TextUtil.textEquals(column.columnInfo.getName(),"Id")) {
				// For UPDATE or DELETE on SubTasks, an Id condition is stored under the id key.
				params.put("id", new FilterParam(column.text, compareToColumn.text, operator, column.columnInfo));
			} else {
				isValid = false;
			}
		}
		return isValid;
	}
	/**
	 * Format date function for Asana
	 */
	@Override
	public void formatParam(FilterParam f) throws QueryException {
		// Only DATE and TIMESTAMP columns are rewritten; null or empty values and other types are
		// set back unchanged.
		String value = f.getValue();
		int dataType = f.getColumnInfo().getDataType();
		if(!TextUtil.isNullOrEmpty(value)){
			String format = null;
			if(dataType == Types.DATE)
				format = AsanaEndpoints.dateFormat;
			if(dataType == Types.TIMESTAMP)
				format = AsanaEndpoints.timestampFormat;
			if(format!=null)
				value = DateValue.parse(value, false, true).format(format);
		}
		f.setValue(value);
	}
	/**
	 * Defers column conditions on Tasks that cannot be sent to Asana to the where phase
	 */
	@Override
	public boolean handleExpression(Expression expression, ArrayList<FilterParam> phases, boolean isHaving) throws QueryException {
		// On a Tasks SELECT with a default project, every column condition except ProjectId is
		// queued for the Where phase, and once a search has started ModifiedAt is queued too;
		// returning false keeps the expression out of the default handling.
		if(expression instanceof ColumnExpression && TextUtil.textEquals(tableName, "Tasks") && 
				operationType == OperationType.SELECT && 
				((!TextUtil.isNullOrEmpty(projectGid) && !TextUtil.textEquals(((ColumnExpression)expression).getColumnName(), "ProjectId")) || 
						(searchFiltered && TextUtil.textEquals(((ColumnExpression)expression).getColumnName(), "ModifiedAt")))){
			postFilters.add(new PendingFilter(expression, FilterPhase.Where));
			return false;
		}
		// This flag is set only after the deferral check above, so the expression that turns on
		// searchFiltered is handled normally and only later ModifiedAt conditions are deferred.
		if(!TextUtil.isNullOrEmpty(searchText) && !searchFiltered && TextUtil.textEquals(tableName, "Tasks"))
			searchFiltered = true;
		return super.handleExpression(expression, phases, isHaving);
	}
	public void setWorkspaceGid(String workspaceGid) {
		this.workspaceGid = workspaceGid;
	}
	public void setProjectGid(String projectGid) {
		this.projectGid = projectGid;
	}
	@Override
	public String build() throws QueryException {
		boolean alreadySetOperation = false;
		
		String operation = QueryHelper.operationName(operationType);
		// Typeahead ignores the table and uses one fixed template set; a null result means the
		// operation has no endpoint for this table and raises error 327682.
		String[] templates = typeahead ? AsanaEndpoints.typeaheadEndpoint : AsanaEndpoints.getEndpoint(tableName, operation);
		// Captured before prepareSelect, which reads these columns to build opt_fields.
		columns = selection.getColumns();
		if(templates==null)
			throw ErrorFactory.create(327682, "{0} is not supported by this table", operation);
		if(operationType==OperationType.SELECT){
			prepareSelect();
			alreadySetOperation = true;
		} else {
			// For non-SELECT operations, a default project or workspace id is filled in only when
			// a template has the matching placeholder, the table belongs to that group, and no
			// condition already supplied the value.
			if(TextUtil.arrayContains(templates, "{projectid}" ,true ) && TextUtil.indexOf(TableGroups.projectTables, tableName)>-1 	&& !params.containsKey("projectid") && !TextUtil.isNullOrEmpty(projectGid))
				putParam(schema.getColumn("projectid"), "projectid", projectGid);
			if(TextUtil.arrayContains(templates, "{workspaceid}" ,true ) && TextUtil.indexOf(TableGroups.workspaceTables, tableName)>-1 	&& !params.containsKey("workspaceid") && !TextUtil.isNullOrEmpty(workspaceGid))
				putParam(schema.getColumn("workspaceid"), "workspaceid", workspaceGid);
		}
		// alreadySetOperation is true only after prepareSelect and is passed to buildRequest
		// together with the filled params.
		return buildRequest(params, templates, true,alreadySetOperation);
	}
	private void prepareSelect() throws QueryException {
		if(operationType==OperationType.SELECT){
			List<String> selectedColumns = new ArrayList<String>();
			StringBuilder cols = new StringBuilder();
			// With a project filter on Tasks, any workspace filter is dropped so that the two are
			// not sent together.
			if(TextUtil.textEquals("Tasks", tableName) && params.containsKey("project")){
				params.remove("workspace");
			}
			if(typeahead){
				// Typeahead adds the default workspace under the key derived from the workspaceid
				// column, unless a condition already set workspaceid, and always sends the table's
				// other:typeaheadResourceType.
				if(!TextUtil.isNullOrEmpty(workspaceGid) && !params.containsKey("workspaceid")){
					putParam(schema.getColumn("workspaceid"), null, this.workspaceGid);
				}
			    putParam(null, "resource_type", tableInfo.getProperty("other:typeaheadResourceType"));
			} else if(TextUtil.textEquals("ProjectFollowers", tableName) && params.size() == 0){
				//add required filter
				if(!TextUtil.isNullOrEmpty(projectGid))
					putParam(schema.getColumn("projectid"), "projectid", projectGid);
				else if(!TextUtil.isNullOrEmpty(workspaceGid))
					putParam(schema.getColumn("workspaceid"), "workspace", workspaceGid);

			} else if(!TextUtil.isNullOrEmpty(workspaceGid) && (
					(TextUtil.indexOf(TableGroups.workspaceTables, tableName)>-1 && params.size() == 0) || 
					(TextUtil.textEquals("Tasks", tableName) && params.containsKey("assignee") && !params.containsKey("workspace")) ||
					(TextUtil.textEquals("Portfolios", tableName) && params.containsKey("owner") && !params.containsKey("workspace")) ||
					(TextUtil.textEquals("usertasklist", tableName) && params.containsKey("userid") && !params.containsKey("workspace")) ||
					(TextUtil.textEquals("goals", tableName) && !params.containsKey("workspace")) ||
					(TextUtil.textEquals("TeamMembership", tableName) && params.containsKey("user") && !params.containsKey("workspace")) ||
					(TextUtil.textEquals("Projects", tableName) && params.containsKey("archived")) ||
					(TextUtil.textEquals("PremiumWorkspaceTasks", tableName) && !params.containsKey("workspace"))
					)){
				// Reached when a default workspace exists and the table needs one: either a
				// workspace table with no filters yet, or one of the listed table and filter
				// combinations that lacks a workspace. users and timeperiods take the literal
				// workspace key; the others use the key derived from the workspaceid column.
				String filterColumn = null;
				if(TextUtil.textEquals("users", tableName) || TextUtil.textEquals("timeperiods", tableName))
					filterColumn = "workspace";
				putParam(schema.getColumn("workspaceid"), filterColumn, workspaceGid);
			} else if(!TextUtil.isNullOrEmpty(projectGid) && 
						( TextUtil.indexOf(TableGroups.projectTables, tableName)>-1 &&
							(
								params.size() == 0 ||
								TextUtil.textEquals("ProjectMembership", tableName) && 
								!params.containsKey("parent")
							)
							)

					){
				// The default project applies only when no workspace default was chosen above: to
				// project tables with no filters, or to ProjectMembership without parent. Tasks
				// sends it as project; other tables use the derived key.
				String filterColumn = null;
				if(TextUtil.textEquals(tableName, "Tasks"))
					filterColumn = "project";
				putParam(schema.getColumn("projectid"), filterColumn , projectGid);
			}
			// PremiumWorkspaceTasks also gets the default project as projects.any, even when the
			// workspace default was already added.
			if(!TextUtil.isNullOrEmpty(projectGid) && 
					TextUtil.textEquals("PremiumWorkspaceTasks", tableName) &&
					!params.containsKey("projects.any")
			){
				putParam(schema.getColumn("projectid"), "projects.any", projectGid);
			}
			// These checks run after the defaults are added, and each listed table fails with
			// error 393218 if its required keys are still absent; for example, UserTaskList needs
			// id, or both userid and workspace.
			if(TextUtil.textEquals(tableName, "Events") && !params.containsKey("resource"))
				throw ErrorFactory.create(393218, "Column {0} is required to retrieve the results from {1} table", "ResourceID", tableName);
			if((TextUtil.textEquals(tableName, "attachments") || TextUtil.textEquals(tableName, "stories"))){
				if(!params.containsKey("taskid") && !params.containsKey("id"))
					throw ErrorFactory.create(393218, "Column {0} is required to retrieve the results from {1} table", "TaskID or Id", tableName);
			} else if(TextUtil.textEquals(tableName, "UserTaskList")){
				if(!params.containsKey("id") && (!params.containsKey("userid") || !params.containsKey("workspace" )))
					throw ErrorFactory.create(393218, "Column {0} is required to retrieve the results from {1} table", "Id or [UserId and WorkspaceId]", tableName);
			} else if(TextUtil.textEquals(tableName, "Portfolios")){
				if(!params.containsKey("id") && (!params.containsKey("owner") || !params.containsKey("workspace" ) ))
					throw ErrorFactory.create(393218, "Column {0} is required to retrieve the results from {1} table", "Id or [OwnerId and WorkspaceId]", tableName);
			}
			// opt_fields is built as a comma list: custom_fields first when requested, then each
			// selected column's other:columnname once, skipping columns that have none.
			if(includeCustomFields)
				cols.append("custom_fields,");
			for(SelectedColumn column : columns){
				if(!TextUtil.isNullOrEmpty(this.schema.getColumn(column.getName()).getProperty("other:columnname")) && !selectedColumns.contains(this.schema.getColumn(column.getName()).getProperty("other:columnname"))){
					selectedColumns.add(this.schema.getColumn(column.getName()).getProperty("other:columnname"));
					String colName =  this.schema.getColumn(column.getName()).getProperty("other:columnname");
					// For CustomFields queried by workspace, the 13-character custom_field. prefix
					// is dropped, so custom_field.name is requested as name; duplicates are still
					// checked on the unstripped name.
					if(TextUtil.textEquals(tableName, "CustomFields") && params.containsKey("workspaceid") && TextUtil.startsWith(colName, "custom_field.", true)){
					   colName = colName.substring(13);
					}
					cols.append(colName).append(",");
				}
			}
			// Drops the trailing comma; when no names were added the builder stays empty and no
			// opt_fields parameter is sent.
			if(cols.length()>0)
				cols.setLength(cols.length()-1);
			if(TextUtil.textEquals(tableName, "PremiumWorkspaceTasks")) 
				appendOptFields(cols);
			// A request by id gets no page size. Otherwise LIMIT 25 sends 25, while LIMIT 250 or
			// no limit sends defaultLimit, 100.
			if(!params.containsKey("id")) {
				ColumnInfo column = new ColumnInfo(tableName, tableName, "limit", "limit", Types.VARCHAR, 2000);
				String limitKey = typeahead ? "count" : "limit";
				putParam(column, limitKey, (limit < 100 ? limit + "": defaultLimit));
			}
			if(!TextUtil.isNullOrEmpty(cols.toString()))
				putParam(new ColumnInfo(tableName, tableName, "opt_fields", "opt_fields", Types.VARCHAR, 2000), "opt_fields", cols.toString());
		}
	}
	private void putParam(ColumnInfo column, String keyName, String value){
		// A null or empty key falls back to the column's other:columnname, then
		// other:internalname, so a caller passing no key must pass a column. Every entry is stored
		// as an equality filter.
		if(TextUtil.isNullOrEmpty(keyName))
			keyName = !TextUtil.isNullOrEmpty(column.getProperty("other:columnname")) ? column.getProperty("other:columnname") : column.getProperty("other:internalname") ;
		
		params.put(keyName, new FilterParam(keyName, value, Operator.EQUAL, column));
	}
	public boolean isSearchActive() {
		return searchActive;
	}
	private boolean appendSearchValue(Operator operator, Operand v,StringBuilder searchText){
		  // Builds the typeahead query text. EQUAL uses the value as is. LIKE is accepted only as
		  // a prefix pattern, so proj% becomes proj, or as a value with no wildcard at all. A
		  // leading %, an underscore or any other pattern returns false, so the condition is not
		  // sent.
		  if(operator == Operator.EQUAL){
			  searchText.append(v.text);
			  return true;
		  } else if (operator == Operator.LIKE) {
			  if(TextUtil.endsWith(v.text, "%", true) && ! TextUtil.startsWith(v.text, "%", true) && !TextUtil.containsText(v.text, "_", true)){
				  searchText.append(v.text);
				  searchText.setLength(searchText.length()-1);
				  return true;
			  } else if (!TextUtil.containsAny(v.text,new String[]{"%","_"}, false, false)){
					  searchText.append(v.text);
					  return true;
			  }
			   
		  }
		  return false;
	  }
	private void appendOptFields(StringBuilder cols){
		// PremiumWorkspaceTasks always requests created_at, sorted newest first, and sends an
		// empty text parameter when no text filter was given.
		if(!TextUtil.containsText(cols.toString(), "created_at", true))
			cols.append(",").append("created_at");
		 putParam(null, "sort_by", "created_at");
		 putParam(null, "sort_ascending", "false");
		 if(!params.containsKey("text"))
			 putParam(null, "text", "");
	}
	private void addFilterParams(Operator operator, Operand column, Operand compareToColumn) throws QueryException {
		// Maps one operator onto keys built from the column text plus .after or .before.
		// Timestamps are cut to the start of the day: = on day D sends after = start of D and
		// before = start of D+1, >= sends after = start of D, and <= sends before = start of D+1.
		String valueFormat = "";
		if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
			valueFormat = AsanaEndpoints.timestampFormat;
		} else if(column.columnInfo.getDataType() == Types.DATE ) {
			valueFormat = AsanaEndpoints.dateFormat;
		}
		
		if(operator == Operator.EQUAL){
			if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
				String key = column.text + ".after";
				DateValue date = DateValue.parse(compareToColumn.text, false, true).startOfDay();
				putParam(column.columnInfo,  key, date.format(valueFormat));
				key = column.text + ".before";
				date.addDays(1);
				putParam(column.columnInfo,key, date.format(valueFormat));
			} else if(column.columnInfo.getDataType() == Types.DATE ) {
				// An equal date uses the key derived from the column instead of an .after/.before
				// pair.
				DateValue date = DateValue.fromText(compareToColumn.text);
				putParam(column.columnInfo, null, date.format(valueFormat));
			}else {
				// Non-date equality and IN lists use the other:searchFilterName key.
				String key = column.columnInfo.getProperty("other:searchFilterName");	
				putParam(column.columnInfo,key, compareToColumn.text);
			}
			
		} else if (operator == Operator.IN){
			String key = column.columnInfo.getProperty("other:searchFilterName");	
			// IN values are joined with commas, so a, b, c become a,b,c once the last comma is
			// removed.
			StringBuilder values = new StringBuilder();
			for(String value : compareToColumn.getValues()){
				values.append(value).append(",");
			}
			values.setLength(values.length() - 1);
			putParam(column.columnInfo, key, values.toString());
		} else if(operator == Operator.BIGGER){
			String key = column.text + ".after";
			if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
				DateValue date = DateValue.parse(compareToColumn.text, false, true).startOfDay();
				putParam(column.columnInfo, key, date.format(valueFormat));
			} else if(column.columnInfo.getDataType() == Types.DATE ) {
				// Dates shift by a day only for strict bounds: > D sends after = D+1 and < D sends
				// before = D-1, while >= and <= send D unchanged.
				DateValue date = DateValue.parseWithFormat(compareToColumn.text, valueFormat);
				date.moveDays(1);
				putParam(column.columnInfo, key, date.format(valueFormat));
			}
		} else if(operator == Operator.SMALLER){
			String key = column.text + ".before";
			if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
				putParam(column.columnInfo, key, DateValue.parse(compareToColumn.text, false, true).startOfDay().format(valueFormat));
			} else if(column.columnInfo.getDataType() == Types.DATE ) {
				DateValue date = DateValue.parseWithFormat(compareToColumn.text,valueFormat);
				date.moveDays(-1);
				putParam(column.columnInfo, key, date.format(valueFormat));
			}
		} else if(operator == Operator.BIGGER_EQUAL){
			String key = column.text + ".after";
			if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
				putParam(column.columnInfo, key, DateValue.parse(compareToColumn.text, false, true).startOfDay().format(valueFormat));
			} else if(column.columnInfo.getDataType() == Types.DATE ) {
				putParam(column.columnInfo, key, DateValue.parseWithFormat(compareToColumn.text, valueFormat).format(valueFormat));
			}
		} else if(operator == Operator.SMALLER_EQUAL){
			String key = column.text + ".before";
			if(column.columnInfo.getDataType() == Types.TIMESTAMP ) {
				DateValue date = DateValue.parse(compareToColumn.text, false, true).startOfDay();
				date.addDays(1);
				putParam(column.columnInfo, key, date.format(valueFormat));
			} else if(column.columnInfo.getDataType() == Types.DATE ) {
				putParam(column.columnInfo, key, DateValue.parseWithFormat(compareToColumn.text,valueFormat).format(valueFormat));
			}
		}
			
	}
	public void setIncludeCustomFields(boolean includeCustomFields) {
		this.includeCustomFields = includeCustomFields;
	}
	public void setSkipWorkspaceFilter(boolean skipWorkspaceFilter) {
		this.skipWorkspaceFilter = skipWorkspaceFilter;
	}
	public void setTypeahead(boolean typeahead) {
		this.typeahead = typeahead;
	}
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	@Override
	public boolean applyLimit(Expression expr) throws QueryException {
		// Stores the limit for prepareSelect, defaulting to 100 when the text is not a number. It
		// returns true only for limits under 100, which the request sends as its page size; 100 or
		// more returns false, because the request then carries the fixed limit of 100.
		LimitExpression limitExpression = (LimitExpression)expr;
		String limitValue = limitExpression.getLimitText();
		limit = TextUtil.toInt(limitValue, 100);
		if(limit>=100)return false;
		return true;
	}

}
