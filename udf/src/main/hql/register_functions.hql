CREATE TEMPORARY FUNCTION amp_unique_number AS 'com.quabevel.amp.hive.udf.UniqueNumberGenerator';
CREATE TEMPORARY FUNCTION amp_number_ordering_helper AS 'com.quabevel.amp.hive.udf.NumberOrderingHelper';
CREATE TEMPORARY FUNCTION amp_check_connectivity AS 'com.quabevel.amp.hive.udf.CheckConnectivity';
CREATE TEMPORARY FUNCTION amp_create_view_by_table_mask AS 'com.quabevel.amp.hive.udf.CreateViewByTableMask';
CREATE TEMPORARY FUNCTION amp_abac_log_retained_rows_for_source AS 'com.quabevel.amp.hive.udf.AbacLogRetainedRowsForSource';
CREATE TEMPORARY FUNCTION amp_publish_hierarchy_bridge AS 'com.quabevel.amp.hive.udf.HierarchyBridgePublisher';
