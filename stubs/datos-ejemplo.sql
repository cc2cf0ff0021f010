-- Example rows for the SQL Server stand-in: application A-001 and the three beneficiaries of
-- encuesta-ejemplo.json. The head's Id is the application's BeneficiarioId; the others name it
-- as PadreId.
INSERT INTO dbo.Beneficiarios (Id, PadreId, NumIntegrante) VALUES ('B-001', NULL, 1);
INSERT INTO dbo.Beneficiarios (Id, PadreId, NumIntegrante) VALUES ('B-002', 'B-001', 2);
INSERT INTO dbo.Beneficiarios (Id, PadreId, NumIntegrante) VALUES ('B-003', 'B-001', 3);
INSERT INTO dbo.Aplicaciones (Id, BeneficiarioId) VALUES ('A-001', 'B-001');
