def log = new File(basedir, 'build.log').text
[
    'Set -Dgalmeren.version=',              // baseline refuses to run without a version
    "on project goals: No migration '9'",   // a command's error fails the build
    'Would apply 2 migration(s)',           // the dry run, which records nothing: baseline runs next
    'Recording 1 migration(s)',             // baseline marks V1 as applied,
    'Applied 1 migration(s).',              // so migrate applies V2 alone
    'Dropped 1 backup table(s).',           // the table V2 made
    'found changes (exit code 2)',          // diff, with no failure
    'jdbc:hsqldb:mem:source;password=***',
].each { assert log.contains(it) : it }
assert !log.contains('s3cret')
assert new File(basedir, 'target/classes/META-INF/galmeren/snapshot.json').text.trim() == '{}'
assert new File(basedir, 'galmeren-report.html').text.contains('<html')
