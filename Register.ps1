# Adds "Open with Word Editor" to the right-click menu of .docx and .pdf files for the current
# user, pointing at the installed WordEditor.exe, or takes it off again with -Remove.
# Word Editor runs it from beside WordEditor.exe: -Exe names the program, -Quiet keeps it silent.
param(
    [Parameter(Mandatory = $true)][string]$Exe,
    [switch]$Remove,
    [switch]$Quiet
)
$ErrorActionPreference = 'Stop'
$root = 'HKCU:\Software\Classes\SystemFileAssociations'
foreach ($ext in '.docx', '.pdf') {
    $key = "$root\$ext\shell\WordEditor"
    # The entries of the program's earlier name go in either case.
    $old = "$root\$ext\shell\DeedWriter"
    if (Test-Path $old) { Remove-Item -Path $old -Recurse -Force }
    if ($Remove) {
        if (Test-Path $key) { Remove-Item -Path $key -Recurse -Force }
        continue
    }
    New-Item -Path "$key\command" -Force | Out-Null
    Set-ItemProperty -Path $key -Name '(default)' -Value 'Open with Word Editor'
    Set-ItemProperty -Path $key -Name 'Icon' -Value "`"$Exe`",0"
    Set-ItemProperty -Path "$key\command" -Name '(default)' -Value "`"$Exe`" `"%1`""
}
# A .docx default still naming the old program's class is cleared, so Word keeps opening documents.
$docx = 'HKCU:\Software\Classes\.docx'
if ((Test-Path $docx) -and ((Get-Item $docx).GetValue('') -like '*DeedWriter.docx*')) {
    Remove-ItemProperty -Path $docx -Name '(default)'
}
if (-not $Quiet) {
    if ($Remove) { 'Open with Word Editor is off the right-click menu.' }
    else { 'Open with Word Editor is on the right-click menu of .docx and .pdf files.' }
}
