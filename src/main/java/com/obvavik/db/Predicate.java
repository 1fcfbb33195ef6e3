package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A means of storing query details which will go into a PSQuery.
 */
public class Predicate {

  /**
   * Name of the predicate
   */
  private @Nullable String name;

  /**
   * The clause to include in the query filter
   */
  private @Nullable String clause = null;

  /**
   * Parameters with their value.
   */
  private @Nullable Map<String, Object> parameters = null;

  /**
   * Ordering
   */
  private @Nullable String ordering = null;

  /**
   * Paging: number of items per page (if positive)
   * or maximum number of items to extract
   */
  private int pageSize = -1;

  /**
   * Paging: Page
   */
  private int page = 1;

  /**
   * Result
   */
  private @Nullable String result  = null;

  /**
   * Variables
   */
  private @Nullable List<String> variables = null;

  /**
   * Sub-queries that go into this predicate, by variable.
   */
  private @Nullable Map<String, PSQuery<? extends DBObject>> subqueries = null;

  /** 
   * Candidate for variable
   */
  private @Nullable Map<PSQuery<? extends DBObject>, String> candidates = null;

  /**
   * The database it applies to. Used if a combination is needed between two predicates on the same database
   */
  private final Database database;

  /**
   * @param db Database
   */
  public Predicate(Database db) {
    // With no name, addPredicate only names the merge if the other predicate has a name.
    this(db, null);
  }
  
  /**
   * @param db Database
   * @param name Name of Predicate
   */
  public Predicate(Database db, @Nullable String name) {
    this.database = db;
    this.name = name;
  }

  /**
   * @return the name
   */
  public final @Nullable String getName() {
    return this.name;
  }

  /**
   * @param p Page
   * @param ps Page size (negative if unlimited)
   * @return this object, for easier code readability
   */
  public final Predicate setPaging(int p, int ps) {
    this.page = p;
    this.pageSize = ps;
    return this;
  }

  /**
   * @return page size
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * @return Page
   */
  public final int getPage() {
    return this.page;
  }

  /**
   * @param clause The clause to filter on; parameters it uses can be added with addParam.
   */
  public final void setClause(String clause) {
    this.clause = clause;
  }

  /**
   * A null value is allowed to cancel out ordering.
   * @param ordering Ordering
   */
  public final void setOrdering(@Nullable String ordering) {
    this.ordering = ordering;
  }

  /**
   * @param result Result
   */
  public final void setResult(@Nullable String result) {
    this.result = result;
  }

  /**
   * @return Database
   */
  public final Database getDatabase() { return this.database; }

  /**
   * @return Clause
   */
  public final @Nullable String getClause() { return this.clause; }

  /**
   * @return Ordering
   */
  public final @Nullable String getOrdering() { return this.ordering; }

  /**
   * @return Result
   */
  public final @Nullable String getResult() { return this.result; }

  /**
   * Add a parameter to this predicate
   * @param param Parameter
   * @param value Value
   */
  public final void addParam(String param, Object value) {
    // The key is the full declaration, such as "String pOwner"; PSQuery.addParameter checks it for
    // a space and splits off the name.
    if (this.parameters == null) this.parameters = new HashMap<>();
    this.parameters.put(param, value);
  }

  /**
   * @return the parameters
   */
  public final @Nullable Map<String, Object> getParameters() {
    return this.parameters;
  }

  /**
   * @return the variables
   */
  public final @Nullable List<String> getVariables() {
    return this.variables;
  }

  /**
   * Add a variable to this predicate
   * @param variable Variable
   */
  public final void addVariable(String variable) {
    if (this.variables == null) this.variables = new ArrayList<>();
    // Variables must be in "Type name" form; PSQuery.addVariable rejects any other form when the
    // query is built.
    this.variables.add(variable);
  }

  /**
   * @return the sub queries
   */
  public final @Nullable Map<String, PSQuery<? extends DBObject>> getSubQueries() {
    return this.subqueries;
  }

  /**
   * @param query Query
   * @return the candidate value for subquery
   */
  public final @Nullable String getCandidate(PSQuery<? extends DBObject> query) {
    return this.candidates == null ? null : this.candidates.get(query);
  }

  /**
   * Add a sub query to the predicate - 1st level of sub-queries.
   *
   * @param subquery the sub query to add to the predicate
   * @param variable the variable associated with the sub query
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    this.addSubQuery(subquery, variable, null);
  }

  /**
   * Add a sub query to the predicate.
   *
   * @param subquery the sub query to add to the predicate
   * @param variable the variable associated with the sub query
   * @param candidate the parameter to filter the sub query on (optional)
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, @Nullable String candidate) {
    if (this.subqueries == null) this.subqueries = new HashMap<>();
    // Unlike PSQuery.addSubQuery, no variable is declared here; PSQuery declares it when it is
    // built from this predicate.
    this.subqueries.put(variable, subquery);
    if (candidate != null) {
      if (this.candidates == null) this.candidates = new HashMap<>();
      // Keyed by the subquery instance, matching the lookup in getCandidate.
      this.candidates.put(subquery, candidate);
    }
  }

  /**
   * Add a Predicate to the predicate
   * @param pred Predicate to add
   */
  public final void addPredicate(@Nullable Predicate pred) {
    if (pred == null) return;
    // E.g. "a" merged with an unnamed predicate becomes "a + unkownPredicate"; two unnamed
    // predicates stay unnamed.
    if (pred.getName() != null || this.name != null) {
      this.name = (this.name == null ? "unkownPredicate" : this.name)+ " + " +(pred.getName() == null ? "unkownPredicate" : pred.getName());
    }

    // Two clauses give "(a) && (b)"; otherwise the result is whichever one is present, or null.
    this.clause = this.clause == null                    ? pred.getClause()
                : pred.getClause() == null               ? this.clause
                : "(" + this.clause + ") && (" + pred.getClause() + ")";

    // This predicate's ordering and result win; the other's only fill gaps.
    if (this.ordering == null)        this.setOrdering(pred.getOrdering());
    if (this.result == null)          this.setResult(pred.getResult());

    // The other predicate's map is taken itself rather than copied, so later additions here also
    // appear there. On duplicate keys the other predicate's value replaces this one.
    if (this.parameters == null)        this.parameters = pred.getParameters();
    else if (pred.getParameters() != null)   this.parameters.putAll(pred.getParameters());

    // The variable list is shared in the same way.
    if (this.variables == null)         this.variables  = pred.getVariables();
    else if (pred.getVariables() != null)    this.variables.addAll(pred.getVariables());

    // Paging is copied only while this predicate still has the default size of -1.
    if (this.pageSize == -1) this.setPaging(pred.getPage(), pred.getPageSize());

    // add all subqueries
    Map<String, PSQuery<? extends DBObject>> predSubqueries = pred.getSubQueries();
    if (predSubqueries != null) {
      for (Map.Entry<String, PSQuery<? extends DBObject>> entry: predSubqueries.entrySet()) {
        String key = entry.getKey();
        PSQuery<? extends DBObject> pq = entry.getValue();
        // A variable already used here is replaced by the other predicate's subquery.
        this.addSubQuery(pq, key, pred.getCandidate(pq));
      }
    }
  }

  @Override
  public String toString() {
    // A null clause prints as "null".
    return this.clause + (this.parameters == null || this.parameters.isEmpty()? "" : " ("+this.parameters.size()+" params)");
  }
}
