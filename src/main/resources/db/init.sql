CREATE TABLE IF NOT EXISTS sys_user (id VARCHAR(64) PRIMARY KEY, loginname VARCHAR(64) UNIQUE, username VARCHAR(64), password VARCHAR(128));
CREATE TABLE IF NOT EXISTS sys_role (id VARCHAR(64) PRIMARY KEY, code VARCHAR(64) UNIQUE, name VARCHAR(64));
CREATE TABLE IF NOT EXISTS sys_user_role (userId VARCHAR(64), roleId VARCHAR(64), PRIMARY KEY (userId, roleId));
CREATE TABLE IF NOT EXISTS sys_menu (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64), href VARCHAR(255), icon VARCHAR(64), permission VARCHAR(128));
CREATE TABLE IF NOT EXISTS sys_role_menu (roleId VARCHAR(64), menuId VARCHAR(64), PRIMARY KEY (roleId, menuId));
CREATE TABLE IF NOT EXISTS audit_state (stateId INT PRIMARY KEY, stateName VARCHAR(64), stateColor VARCHAR(16));
CREATE TABLE IF NOT EXISTS `user` (id VARCHAR(64) PRIMARY KEY, username VARCHAR(64), unionid VARCHAR(64), unionname VARCHAR(64), unioncode VARCHAR(64), unitid VARCHAR(64), unitname VARCHAR(64), unitcode VARCHAR(64));

INSERT IGNORE INTO audit_state VALUES
(3043, '待会计审核', '#1890ff'), (3045, '退回修改', '#faad14'), (3047, '待慰问人签字', '#faad14'),
(3050, '待部门工会审核', '#1890ff'), (3055, '部门工会审核不通过', '#f5222d'),
(3060, '待单位书记审核', '#1890ff'), (3065, '单位书记审核不通过', '#f5222d'),
(3070, '待财务审核', '#1890ff'), (3075, '审核不通过', '#f5222d'),
(3080, '待分管副主席审核', '#1890ff'), (3085, '分管副主席审核不通过', '#f5222d'),
(3090, '待常务副主席审核', '#1890ff'), (3095, '常务副主席审核不通过', '#f5222d'),
(3100, '报销成功', '#52c41a');

INSERT IGNORE INTO sys_role VALUES
('r_sysadmin', 'sysadmin', '超级管理员'), ('r_staff', 'staff', '职工'), ('4f72d9259837486a8092c19897fa9dd6', 'kj', '会计'),
('r_gh01', 'gh01', '部门工会主席'), ('r_gh03', 'gh03', '单位书记'), ('r_xghkj', 'xghkj', '校工会财务'),
('r_wyh03', 'wyh03', '分管副主席'), ('r_wyh02', 'wyh02', '常务副主席'),
('r_h04', 'H04', '部门工会委员'), ('r_a06', 'A06', '校领导'), ('r_gh12', 'gh12', '校工会');

INSERT IGNORE INTO sys_menu VALUES
('m_apply', '报销申请', '/platform/reimbursement/apply', 'fa fa-pencil', 'reimbursement.apply'),
('m_applyNew', '工会报销', '/platform/reimbursement/applyNew', 'fa fa-plus', 'reimbursement.applyNew'),
('m_confirm', '会计审核', '/reimbursement/audit/confirm', 'fa fa-check', 'reimbursement.audit.confirm'),
('m_dma', '部门工会审核', '/platform/reimbursement/dma', 'fa fa-users', 'rei.dma'),
('m_secretary', '单位书记审核', '/platform/reimbursement/secretary', 'fa fa-user', 'reimbursement.secretary'),
('m_finance', '财务审核', '/platform/reimbursement/finance', 'fa fa-cny', 'reimbursement.finance'),
('m_list', '我的报销', '/activity/reimbursement/list', 'fa fa-list', 'reimbursement.list'),
('m_summary', '报销汇总', '/platform/reimbursement/Summary', 'fa fa-table', 'reimbursement.Summary'),
('m_vc', '分管副主席审核', '/platform/reimbursement/ViceChairman', 'fa fa-user-circle', 'reimbursement.ViceChairman'),
('m_svc', '常务副主席审核', '/platform/reimbursement/StandingViceChairman', 'fa fa-user-secret', 'reimbursement.StandingViceChairman'),
('m_be', '慰问人签字', '/platform/fw/condolence/be', 'fa fa-pencil-square', NULL);

INSERT IGNORE INTO sys_role_menu SELECT 'r_sysadmin', id FROM sys_menu;
INSERT IGNORE INTO sys_role_menu VALUES
('r_staff', 'm_apply'), ('r_staff', 'm_applyNew'), ('r_staff', 'm_list'), ('r_staff', 'm_summary'),
('4f72d9259837486a8092c19897fa9dd6', 'm_confirm'), ('4f72d9259837486a8092c19897fa9dd6', 'm_list'), ('4f72d9259837486a8092c19897fa9dd6', 'm_summary'),
('r_gh01', 'm_dma'), ('r_gh01', 'm_summary'), ('r_gh03', 'm_secretary'), ('r_xghkj', 'm_finance'),
('r_wyh03', 'm_vc'), ('r_wyh03', 'm_summary'), ('r_wyh02', 'm_svc'), ('r_wyh02', 'm_summary');

INSERT IGNORE INTO sys_user VALUES
('u_admin', 'admin', '系统管理员', SHA2('123456', 256)), ('u_staff', 'staff', '张三', SHA2('123456', 256)),
('u_kj', 'kj', '李会计', SHA2('123456', 256)), ('u_gh01', 'gh01', '王主席', SHA2('123456', 256)),
('u_gh03', 'gh03', '赵书记', SHA2('123456', 256)), ('u_xghkj', 'xghkj', '钱财务', SHA2('123456', 256)),
('u_wyh03', 'wyh03', '孙副主席', SHA2('123456', 256)), ('u_wyh02', 'wyh02', '周常务副主席', SHA2('123456', 256));

INSERT IGNORE INTO sys_user_role VALUES
('u_admin', 'r_sysadmin'), ('u_staff', 'r_staff'), ('u_kj', '4f72d9259837486a8092c19897fa9dd6'), ('u_gh01', 'r_gh01'),
('u_gh03', 'r_gh03'), ('u_xghkj', 'r_xghkj'), ('u_wyh03', 'r_wyh03'), ('u_wyh02', 'r_wyh02');

INSERT IGNORE INTO `user` SELECT id, username, 'gh_01', '信息学院分工会', 'GH01', 'dw_01', '信息学院', 'DW01' FROM sys_user;

INSERT IGNORE INTO jf_yjgh (id, unionId, year, state, totalQuota, usedQuota)
VALUES (CONCAT('yjgh_gh_01_', YEAR(CURDATE())), 'gh_01', YEAR(CURDATE()), 1, 100000, 0);
