-- 建表：每个实体一张表，列名为字段名的下划线形式；IF NOT EXISTS，重启保留数据。

CREATE TABLE IF NOT EXISTS ai_account_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    role_code VARCHAR(255),
    granted_by VARCHAR(255),
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_agreement (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    version VARCHAR(255),
    title VARCHAR(255),
    body TEXT,
    enabled INT,
    published_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_compliance_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_id BIGINT,
    node_run_id BIGINT,
    kind VARCHAR(255),
    hit_words TEXT,
    action VARCHAR(255),
    detail VARCHAR(1024),
    operator VARCHAR(255),
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_compliance_report (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_no VARCHAR(255),
    reason TEXT,
    status VARCHAR(255),
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_node_run (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_id BIGINT,
    node_code VARCHAR(255),
    node_type VARCHAR(255),
    status VARCHAR(255),
    attempt INT,
    provider_code VARCHAR(255),
    provider_task_id VARCHAR(255),
    input_key TEXT,
    output_key TEXT,
    poll_count INT,
    poll_deadline DATETIME,
    prompt_text TEXT,
    error_msg TEXT,
    started_at DATETIME,
    finished_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_notify (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    task_id BIGINT,
    node_run_id BIGINT,
    kind VARCHAR(255),
    title VARCHAR(255),
    body TEXT,
    status VARCHAR(255),
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_provider_conf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    provider_code VARCHAR(255),
    owner_type VARCHAR(255),
    owner_id BIGINT,
    api_key_enc VARCHAR(1024),
    base_url VARCHAR(1024),
    params_json TEXT,
    enabled INT,
    updated_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_review (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_id BIGINT,
    node_run_id BIGINT,
    reviewer VARCHAR(255),
    reviewer_user_id BIGINT,
    decision VARCHAR(255),
    comment TEXT,
    decided_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    code VARCHAR(255),
    name VARCHAR(255),
    permissions VARCHAR(1024),
    builtin INT,
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_sensitive_word (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    word VARCHAR(255),
    category VARCHAR(255),
    level VARCHAR(255),
    enabled INT,
    created_by VARCHAR(255),
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_setting (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    skey VARCHAR(255) COLLATE utf8mb4_bin,
    svalue_enc TEXT,
    updated_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_storage_conf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    kind VARCHAR(255),
    owner_type VARCHAR(255),
    owner_id BIGINT,
    endpoint VARCHAR(1024),
    region VARCHAR(255),
    bucket VARCHAR(255),
    ak_enc VARCHAR(1024),
    sk_enc VARCHAR(1024),
    domain VARCHAR(1024),
    updated_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_no VARCHAR(255),
    workflow_def_id BIGINT,
    workflow_version INT,
    status VARCHAR(255),
    current_node VARCHAR(255),
    idem_key VARCHAR(255),
    takedown INT,
    published INT,
    created_by VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME,
    finished_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_usage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    task_id BIGINT,
    node_run_id BIGINT,
    provider_code VARCHAR(255),
    cost_cent INT,
    duration_ms INT,
    created_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    username VARCHAR(255),
    phone VARCHAR(255),
    password_hash VARCHAR(255),
    status VARCHAR(255),
    can_review INT,
    must_change_password INT,
    is_super INT,
    invite_code VARCHAR(255),
    agreed_version VARCHAR(255),
    agreed_at DATETIME,
    agreed_ip VARCHAR(255),
    last_login_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ai_workflow_def (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    location_code VARCHAR(255),
    user_id BIGINT,
    code VARCHAR(255),
    name VARCHAR(255),
    dag_json TEXT,
    version INT,
    status VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
) DEFAULT CHARSET = utf8mb4;
